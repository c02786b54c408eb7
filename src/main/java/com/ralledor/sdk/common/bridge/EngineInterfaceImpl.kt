/*
 * Supplies the Android side of the core engine contract: storage, HTTP, DNS, timer and payment
 * back ends, user-facing prompts, analytics forwarding, ad display and login screens. Most members
 * are thin adapters that pass their arguments to singleton managers or UI helpers and return a
 * PromiseInterface, either the one that helper produces or one that is already resolved or
 * rejected. Prompts that need a screen read ActivityUtil.currentActivity, and several of them do
 * nothing when that activity is finishing or destroyed. Ad display looks up the mediation module
 * by class name at run time, so a module that is not packaged yields a rejected promise rather
 * than a link failure. The class is Parcelable, but no state travels through the parcel.
 */
package com.ralledor.sdk.common.bridge

import android.os.Parcel
import android.os.Parcelable

import com.ralledor.core.EngineInterface
import com.ralledor.core.entities.AdMediation
import com.ralledor.core.entities.AdParams
import com.ralledor.core.entities.AdResult
import com.ralledor.core.entities.BrowserType
import com.ralledor.core.entities.Deregister
import com.ralledor.core.entities.GameRole
import com.ralledor.core.entities.LoginHistory
import com.ralledor.core.entities.Player
import com.ralledor.core.entities.RealNameCredentials
import com.ralledor.core.entities.RegionalAgent
import com.ralledor.core.entities.TipsInfo
import com.ralledor.core.logging.merror
import com.ralledor.core.logging.mdebug
import com.ralledor.core.network.DnsClient
import com.ralledor.core.network.RestfulHttpEngine
import com.ralledor.core.payment.PaymentHandlerInterface
import com.ralledor.core.reasons.AdErrorReason
import com.ralledor.core.storage.MutableKVStorage
import com.ralledor.core.storage.ReadonlyKVStorage
import com.ralledor.core.utils.DnsClientEngine
import com.ralledor.core.utils.JvmTimerEngine
import com.ralledor.core.utils.Promise
import com.ralledor.core.utils.PromiseInterface
import com.ralledor.core.utils.TimerEngine
import com.ralledor.sdk.R
import com.ralledor.sdk.auth.login.LoginFragmentActivity
import com.ralledor.sdk.billing.service.InAppBillingBaseImpl
import com.ralledor.sdk.common.core.runtime.ActivityUtil
import com.ralledor.sdk.common.core.runtime.NovaApplication
import com.ralledor.sdk.common.core.runtime.ToolsFunctionImpl
import com.ralledor.sdk.common.core.storage.PersistentMutableKVStorage
import com.ralledor.sdk.common.core.storage.ReadonlyStorage
import com.ralledor.sdk.common.core.storage.SessionMutableKVStorage
import com.ralledor.sdk.common.ui.DialogUtil
import com.ralledor.sdk.common.ui.ToastUtil
import com.ralledor.sdk.dma.CmpActivity
import com.ralledor.sdk.network.FuelHttpEngine
import com.ralledor.sdk.track.AdjustSdkManager
import com.ralledor.sdk.track.FacebookSdkManager
import com.ralledor.sdk.track.FirebaseSdkManager
import com.ralledor.sdk.track.TDSdkManager
import com.ralledor.sdk.web.HHGamesWebViewActivity
import com.ralledor.sdk.web.WebUtils

import kotlin.system.exitProcess

import org.json.JSONException

class EngineInterfaceImpl() : EngineInterface, Parcelable {

    /**
     * Reads nothing from the parcel and delegates to the no-arg constructor, so a recreated
     * instance is built exactly like a fresh one; writeToParcel writes nothing to match.
     */
    constructor(parcel: Parcel) : this()

    /**
     * A getter with no backing field, so every read builds a new JvmTimerEngine; callers that need
     * one shared timer must keep the reference they got.
     */
    override val timer: TimerEngine
        get() = JvmTimerEngine()

    /**
     * Built once per instance and named "eventLog", kept apart from the "paymentLog" store below.
     */
    override val eventLogStorage: MutableKVStorage = PersistentMutableKVStorage("eventLog")

    override val packageSettings: ReadonlyKVStorage = ReadonlyStorage()

    /**
     * Prefers the application-wide storage instance; while that is null, each read builds a fresh
     * PersistentMutableKVStorage.
     */
    override val persistentStorage: MutableKVStorage
        get() = NovaApplication.localStorageInstance ?: PersistentMutableKVStorage()

    override val sessionStorage: MutableKVStorage = SessionMutableKVStorage()

    /**
     * Each read creates a new FuelHttpEngine; the println prints its hash code so separate reads
     * can be told apart in the log.
     */
    override val httpEngine: RestfulHttpEngine
        get() = FuelHttpEngine().also {
            println("EngineInterfaceImpl -> getHttpEngine -> instance: ${it} -> hashCode: ${it.hashCode()}")
        }

    /**
     * Like timer and httpEngine, this hands out a new DnsClient on every access.
     */
    override val dnsClient: DnsClientEngine
        get() = DnsClient()

    override val paymentHandler: PaymentHandlerInterface = InAppBillingBaseImpl()

    override val paymentOrderStorage: MutableKVStorage = PersistentMutableKVStorage("paymentLog")

    override val toolFunctions: ToolsFunctionImpl = ToolsFunctionImpl()

    /**
     * Read live on every access, so it follows the application's current foreground or background
     * flag.
     */
    override val isEnterBack: Boolean
        get() = NovaApplication.isEnterBack

    override fun promptTp(content: String, type: BrowserType) {
        mdebug("promptTp -> $content, type: $type , (type == BrowserType.Customer)=${type == BrowserType.Customer}")
        val activity = ActivityUtil.currentActivity
        // Refuses to open anything on an activity that is closing: it logs and returns, and the
        // caller is not told.
        if (activity.isFinishing || activity.isDestroyed) {
            merror("promptTp -> 当前Activity为空，无法打开WebView")
            return
        }
        // Only BrowserType.Customer stays inside the app's web view; every other type goes to the
        // external browser.
        if (type == BrowserType.Customer) {
            WebUtils.openWebView(activity, content)
        } else {
            WebUtils.openBrowser(activity, content)
        }
    }

    override fun promptRealName(
        credentials: RealNameCredentials,
        type: RegionalAgent,
        contentUrl: String
    ): PromiseInterface<Unit> {
        val activity = ActivityUtil.currentActivity
        if (activity.isFinishing || activity.isDestroyed) {
            merror("promptTp -> 当前Activity为空，无法打开WebView")
            // A closing activity resolves the promise instead of rejecting it, so callers carry on
            // as if the prompt had been shown and closed.
            return Promise.resolvedPromise(Unit)
        }
        return when (type) {
            // HHGAMES is the only agent with a screen here, and its promise comes from the web
            // view activity; every other agent resolves at once.
            RegionalAgent.HHGAMES -> HHGamesWebViewActivity.startSelf(activity, contentUrl, false)
            else -> Promise.resolvedPromise(Unit)
        }
    }

    override fun promptPlayerTokenExpired(): PromiseInterface<Unit> {
        return DialogUtil.showLogin(ActivityUtil.currentActivity)
    }

    override fun promptPlayerBlock(expToken: String): PromiseInterface<Unit> {
        // The account-block dialog passes no exit callback, unlike the IP and device variants
        // below, which pass exitProcess(0) and a trailing true.
        return DialogUtil.showBlocked(
            "",
            R.string.blocked_login_detail_account,
            null,
            null
        )
    }

    override fun promptAccountDeletion(deregister: Deregister): PromiseInterface<Unit> {
        // Resolves at once with no UI, so callers waiting on it continue straight away.
        return Promise.resolvedPromise(Unit)
    }

    override fun promptIPBlock(expToken: String): PromiseInterface<Unit> {
        return DialogUtil.showBlocked(
            "",
            R.string.blocked_login_detail_ip,
            null,
            { exitProcess(0) },
            true
        )
    }

    override fun promptDeviceBlock(expToken: String): PromiseInterface<Unit> {
        return DialogUtil.showBlocked(
            "",
            R.string.blocked_login_detail_device,
            null,
            { exitProcess(0) },
            true
        )
    }

    override fun promptFrozen(tipsInfo: TipsInfo): PromiseInterface<Unit> {
        return DialogUtil.showFrozenDialog(tipsInfo)
    }

    override fun promptNetworkError() {
        // The activity is read only after isInitCurrentActivity is true; if that check fails or
        // the activity is closing, the error is not shown at all.
        if (AdapterUtil.isInitCurrentActivity) {
            val activity = ActivityUtil.currentActivity
            if (!activity.isFinishing && !activity.isDestroyed) {
                ToastUtil.showL(activity.getString(R.string.reason_network_error))
            }
        }
    }

    override fun promptIDFA(): PromiseInterface<Unit> {
        // Resolves at once with no UI.
        return Promise.resolvedPromise(Unit)
    }

    override fun trackFirstEvent(
        name: String,
        firstCheckId: String,
        params: Map<String, Any>
    ) {
        TDSdkManager.trackFirstEvent(name, firstCheckId, params)
    }

    override fun trackUserAdd(params: Map<String, Any>) {
        TDSdkManager.userAdd(params)
    }

    override fun trackUserSet(params: Map<String, Any>) {
        TDSdkManager.setUserSet(params)
    }

    override fun trackUserSetOnce(params: Map<String, Any>) {
        TDSdkManager.setUserOnce(params)
    }

    override fun trackUserSet(gameRole: GameRole) {
        // Both ids are required: if roleId or serverId is empty, nothing is sent to either
        // tracker.
        if (gameRole.roleId.isEmpty() || gameRole.serverId.isEmpty()) return
        try {
            TDSdkManager.apply {
                loginAccountId(gameRole.roleId)
                enableThirdPartySharing()
                //adjust setting
                AdjustSdkManager.apply {
                    addGlobalCallbackParameter("ta_account_id", gameRole.roleId)
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace();
        }
    }

    override fun trackLogin(params: Map<String, Any>) {
        // Does nothing unless both sdkCore and its currentPlayer are set.
        AdapterUtil.sdkCore?.also { core ->
            core.currentPlayer?.run {
                email?.let {
                    // The email is written through the core's own engine storage under key "em",
                    // and the same value is attached to Adjust callbacks.
                    core.engine?.persistentStorage?.set("em", it)
                    AdjustSdkManager.addGlobalCallbackParameter("em", it)
                }
                // The Firebase calls run even when the player has no email, in this order: login
                // event with the player's platform, user id, push token.
                FirebaseSdkManager.also {
                    it.logLoginEvent(platform.platform)
                    it.setUserId()
                    it.getPushToken()
                }
            }
        }
    }

    override fun firebaseLogEvent(name: String, params: Map<String, Any>) {
        FirebaseSdkManager.logEvent(name, params)
    }

    override fun firebaseLogRevenue(price: Double, currency: String, orderId: String) {
        FirebaseSdkManager.logRevenue(price, currency, orderId)
    }


    override fun adjustLogEvent(eventToken: String, params: Map<String, Any>) {
        AdjustSdkManager.logEvent(eventToken, params)
    }

    override fun adjustLogRevenue(
        eventToken: String, price: Double, currency: String, orderId: String
    ) {
        AdjustSdkManager.logRevenue(eventToken, price, currency, orderId)
    }

    override fun adjustLogAdRevenue(
        mediationName: String,
        price: Double,
        currency: String,
        networkName: String,
        networkPlacement: String,
        unitId: String,
        customerDataStr: String
    ) {
        AdjustSdkManager.logAdRevenue(mediationName, price, currency, networkName, networkPlacement, unitId, customerDataStr)
    }

    override fun facebookLogEvent(name: String, params: Map<String, Any>) {
        FacebookSdkManager.logEvent(name, params)
    }

    override fun facebookLogRevenue(price: Double, currency: String, orderId: String) {
        FacebookSdkManager.logRevenue(price, currency, orderId)
    }

    override fun facebookLogAdRevenue(price: Double, currency: String) {
        FacebookSdkManager.logAdRevenue(price, currency)
    }

    override fun tiktokLogEvent(name: String, params: Map<String, Any>) {
        // Only writes a debug log; nothing is sent for these events.
        mdebug("Tiktok待处理事件：${name} -> $params")
    }

    override fun tiktokLogRevenue(name: String, price: Double, currency: String, orderId: String) {
        mdebug("Tiktok待处理收入事件：${name} -> $price $currency $orderId")
    }

    override fun tdLogEvent(name: String, params: Map<String, Any>) {
        TDSdkManager.logEvent(name, params)
    }

    override fun initAdMediation(): PromiseInterface<Unit> {
        NovaApplication.initAd()
        // The promise is already resolved when initAd returns and carries nothing from it.
        return Promise.resolvedPromise(Unit)
    }

    override fun didShowAdCustomer(adParams: AdParams, customerData: String): PromiseInterface<AdResult> {
        mdebug("EngineInterImpl -> didShowAdCustomer -> adParams: $adParams | customerData: $customerData")
        // Checked before the mediation lookup, so a missing core gives "SdkNotInitialized"
        // whatever mediation was asked for.
        if (AdapterUtil.sdkCore == null) return Promise.rejectedPromise(
            AdErrorReason(
                "SdkNotInitialized",
                "Please init on first"
            )
        )
        return when (adParams.mediation) {
            AdMediation.ADMOB -> invokeShowAd("com.ralledor.sdk.ads.admob.Admob", adParams, customerData)
            AdMediation.APPLOVIN_MAX -> invokeShowAd("com.ralledor.sdk.ads.max.AppLovinMax", adParams, customerData)
            else -> Promise.rejectedPromise(AdErrorReason("DontSupportMediation", "No support ${adParams.mediation.platform}"))
        }
    }

    /** 通过反射调用 Admob/Max 的 showAd */
    @Suppress("UNCHECKED_CAST")
    private fun invokeShowAd(
        fqcn: String,
        params: AdParams,
        customer: String
    ): PromiseInterface<AdResult> {
        return try {
            // Expects a Kotlin object: its singleton sits in the static INSTANCE field, which is
            // read with a null receiver.
            val clazz = Class.forName(fqcn)
            val instance = clazz.getDeclaredField("INSTANCE").get(null)
            // The method must take exactly (AdParams, String); other signatures throw
            // NoSuchMethodException.
            val method = clazz.getMethod("showAd", AdParams::class.java, String::class.java)
            method.invoke(instance, params, customer) as PromiseInterface<AdResult>
        } catch (e: Exception) {
            mdebug("$fqcn.showAd() failed or not available: ${e.message}")
            Promise.rejectedPromise(
                AdErrorReason(
                    "MediationNotInitialized",
                    "$fqcn not available: ${e.message}"
                )
            )
        }
    }

    override fun showQuickLoginView(): PromiseInterface<Player> {
        return LoginFragmentActivity.quickLogin(ActivityUtil.currentActivity)
    }


    override fun showLoginView(): PromiseInterface<Player> {
        val activity = ActivityUtil.currentActivity
        mdebug("showLoginView ${activity.localClassName}")
        // Only a present player whose isExpired is false takes the two-argument call; no core, no
        // player, or an expired player passes false as the third argument.
        return if (AdapterUtil.sdkCore?.currentPlayer?.isExpired == false) {
            LoginFragmentActivity.showLogin(activity, null)
        } else {
            LoginFragmentActivity.showLogin(activity, null, false)
        }
    }

    override fun showLoginHistory(loginHistories: Array<LoginHistory>): PromiseInterface<Player> {
        // Rejects with a plain Throwable before the core is touched, so the !! below only runs
        // once isSdkCoreInit is true.
        if (!AdapterUtil.isSdkCoreInit) return Promise.rejectedPromise(Throwable("Please init sdk first"))
        // Same split as showLoginView: a present, unexpired player gets the default call, and any
        // other case passes false.
        return if (AdapterUtil.sdkCore!!.currentPlayer != null && !(AdapterUtil.sdkCore!!.currentPlayer?.isExpired!!)) {
            LoginFragmentActivity.showLoginHistory()
        } else LoginFragmentActivity.showLoginHistory(false)
    }

    override fun showDMAView(): PromiseInterface<Int> {
        return CmpActivity.showDma()
    }

    override fun showConfirmAgreementView() = DialogUtil.showConfirmAgreementDialog()

    override fun showConnectNoticeView() = DialogUtil.showConnectNotice()

    /**
     * Named CREATOR so that the companion becomes the static CREATOR field that Android's
     * Parcelable lookup needs.
     */
    companion object CREATOR : Parcelable.Creator<EngineInterfaceImpl> {
        override fun createFromParcel(parcel: Parcel): EngineInterfaceImpl {
            return EngineInterfaceImpl(parcel)
        }

        override fun newArray(size: Int): Array<EngineInterfaceImpl?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        // Zero means the parcel holds no file descriptors.
        return 0
    }

    /**
     * Writes nothing, which matches the parcel constructor reading nothing; any state added to
     * this class would be lost across parcelling.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {

    }
}
