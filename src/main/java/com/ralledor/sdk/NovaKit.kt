package com.ralledor.sdk

import android.app.Activity
import android.app.Application
import android.graphics.Point

import com.google.gson.Gson
import com.ralledor.core.BackgroundEvents
import com.ralledor.core.entities.AdResult
import com.ralledor.core.entities.AdType
import com.ralledor.core.entities.AgreementType
import com.ralledor.core.entities.ConnectPlatform
import com.ralledor.core.entities.GamePlayer
import com.ralledor.core.entities.RealNameCredentials
import com.ralledor.core.entities.ServerType
import com.ralledor.core.entities.ShareContent
import com.ralledor.core.entities.ShareResult
import com.ralledor.core.entities.SharingData
import com.ralledor.core.globals.Language
import com.ralledor.core.payment.entities.ProductInfo
import com.ralledor.core.payment.entities.PurchaseResult
import com.ralledor.core.reasons.AdErrorReason
import com.ralledor.core.tracking.TrackingKit
import com.ralledor.core.utils.Promise
import com.ralledor.core.utils.PromiseInterface
import com.ralledor.sdk.auth.bind.BindFragmentActivity
import com.ralledor.sdk.common.bridge.AdapterUtil
import com.ralledor.sdk.common.core.runtime.ActivityUtil
import com.ralledor.sdk.common.core.runtime.NovaApplication
import com.ralledor.sdk.common.ui.DialogUtil
import com.ralledor.sdk.permission.PermissionActivity
import com.ralledor.sdk.share.ShareKit
import com.ralledor.sdk.sobot.SobotSdkManager
import com.ralledor.sdk.track.TDSdkManager

import kotlin.ReplaceWith

import org.json.JSONObject

/**
 * the Nova SDK's client-callable APIs.
 */
object NovaKit {
    /**
     * initializes the Nova SDK.
     * @param application the application instance.
     * @param isDebug outputs debug logs if true.
     * @param language the initial SDK language.
     * @return A resolved promise will be returned upon successful initialization; otherwise, a rejected promise with an error object will be returned.
     */
    fun initialize(application: Application, isDebug: Boolean, language: Language = Language.ENGLISH): PromiseInterface<Unit> {
        return AdapterUtil.init(application, isDebug, language)
    }

    /**
     * Should be delivered when the application is created.
     * @param application the application instance.
     */
    fun onApplicationCreate(application: Application) {
        NovaApplication.onCreate(application)
    }

    fun getCurrentLanguage(): Language {
        return AdapterUtil.currentLanguage
    }

    fun setCurrentLanguage(value: Language ) {
        AdapterUtil.currentLanguage = value
    }

    /**
     * determines to output debug logs or not.
     * @param isDebug Outputs debug log if true.
     */
    fun setDebug(isDebug: Boolean) {
        // Before initialization sdkCore is null, and this call does nothing.
        AdapterUtil.sdkCore?.isDebug = isDebug
    }

    fun getSharingData(): SharingData {
        return AdapterUtil.sharingData
    }

    @Deprecated(message = "Use setRoleInfo instead, please", replaceWith = ReplaceWith("setRoleInfo"))
    fun setGameRole(roleID: String, roleName: String, serverID: String, serverName: String, serverType: ServerType, level: Int, vipLevel: Int, coins: Int, isFirstLogin: Boolean) {
        // Forwards every argument unchanged, in the same order, to setRoleInfo.
        setRoleInfo(roleID, roleName, serverID, serverName, serverType, level, vipLevel, coins, isFirstLogin)
    }

    fun setRoleInfo(roleID: String, roleName: String, serverID: String, serverName: String, serverType: ServerType, level: Int, vipLevel: Int, coins: Int, isFirstLogin: Boolean) {
        // This is ignored until the SDK core exists, so role info set before initialization is not
        // kept here.
        AdapterUtil.sdkCore?.setGameRole(roleID, roleName, serverID, serverName, serverType, level, vipLevel, coins, isFirstLogin)
    }

    /**
     * Starts a login process for a user.
     * @param activity the Activity the login is started from.
     * @return a promise of player information will be returned upon successful login; otherwise, a rejected promise with an error object will be returned.
     */
    fun login(activity: Activity): PromiseInterface<GamePlayer> {
        val dialog = ActivityUtil.createAndShowWaitDialog(activity)
        val promise = AdapterUtil.login(activity)
        // The wait dialog is shown before the request starts and is cancelled through the same
        // promise returned to the caller. The dialog may be null, so the cancel call is null-safe.
        promise.eventually { dialog?.cancel() }
        return promise
    }

    /**
     * begin the player account switch process.
     * @return a promise of player information will be returned upon a successful switch; otherwise, a rejected promise with an error object will be returned.
     */
    fun switchAccount(): PromiseInterface<GamePlayer> {
        return AdapterUtil.switchAccount()
    }

    fun showUserCenter(activity: Activity) {
        return AdapterUtil.showUserCenter(activity)
    }

    /**
     * Show the certain agreement page.
     * @param type the type of agreement to show.
     */
    fun showAgreement(type: AgreementType) {
        AdapterUtil.showAgreement(type)
    }

    /**
     * Start real name verification.
     * @param credentials real name credentials object.
     * @return a promise will be returned when the real name verification is successful or failure.
     */
    fun startRealNameVerification(credentials: RealNameCredentials): PromiseInterface<Unit> {
        return AdapterUtil.startRealNameVerification(credentials)
    }

    fun requestPermission(
        activity: Activity,
        permission: Array<String>,
        isGuide: Boolean = true,
        content: Array<String>? = arrayOf()
    ): PromiseInterface<Unit> {
        return PermissionActivity.startSelf(activity, permission, content ?: arrayOf(), isGuide)
    }

    /**
     * Show age limit view
     * @param activity Activity instance to render the age limit view.
     * @param initialPoint Initial point of the age limit view.
     */
    fun openAgeLimitView(activity: Activity, initialPoint: Point = Point(0, 0)) {
        // The first argument selects close (true) or open (false). Opening uses the given point,
        // which defaults to the origin.
        AdapterUtil.ageLimitView(false, initialPoint)
    }

    /**
     * Close age limit view
     * @param activity Activity instance the age limit view is rendered in.
     */
    fun closeAgeLimitView(activity: Activity) {
        // Closing passes the origin because only the open call takes a position.
        AdapterUtil.ageLimitView(true, Point(0, 0))
    }

    /**
     * Record the event of completed tasks within the game.
     * @param eventName: Event name.
     * @param parameters: Event parameters, Key-Value format.
     * @param consumer: Consumer the event is delivered to.
     */
    fun logEvent(eventName: String, parameters: Map<String, Any>?, consumer: Int) {
        // This is dropped when trackingKit is null. No error reaches the caller.
        AdapterUtil.trackingKit?.logEvent(eventName, parameters, consumer)
    }

    /**
     *  Get TrackingKit instance.
     */
    fun getTrackingKit(): TrackingKit? {
        // This is null until AdapterUtil has a tracking kit.
        return AdapterUtil.trackingKit
    }

    fun getCurrentPlayer(): GamePlayer? {
        // Returns null when the SDK core or the current player is absent.
        return AdapterUtil.sdkCore?.currentPlayer?.reveal
    }

    fun getBackgroundEvents(): BackgroundEvents {
        return AdapterUtil.backgroundEvents!!
    }

    fun showCustomerService() {
        // Chat opens only when the remote config explicitly allows support. A missing remote
        // config counts as not allowed, and the call then does nothing.
        if (AdapterUtil.remoteConfig?.supportAllowed == true) {
            SobotSdkManager.openChat()
        }
    }

    @Deprecated(message = "Use share(activity: Activity, shareContent: ShareContent) instead, please", replaceWith = ReplaceWith("share(activity, shareContent)"))
    fun share(activity: Activity, shareContents: Array<ShareContent>): PromiseInterface<Unit> {
        // An empty array is rejected here, before ShareKit is reached.
        if (shareContents.isEmpty()) {
            return Promise.rejectedPromise(Throwable("shareContents cannot be empty"))
        }
        // The array form yields a Unit promise, while the single-content overload yields a
        // ShareResult.
        return ShareKit.share(activity, shareContents)
    }

    fun share(activity: Activity, shareContent: ShareContent): PromiseInterface<ShareResult> {
        return ShareKit.share(activity, shareContent)
    }

    /**
     * Connect the current account to another platform.
     * @return a promise of player information will be returned upon a successful connection; otherwise, a rejected promise with an error object will be returned.
     */
    fun connectAccount(activity: Activity, platform: ConnectPlatform): PromiseInterface<GamePlayer> {
        return BindFragmentActivity.bind(activity, platform)
    }

    /***
     * Show Rewarded Ad.
     * @param adUnitName Rewarded ad unit name.
     * @param placement Rewarded ad placement name.
     * @param extensionParam Rewarded ad extension parameter.
     * @return a promise of rewarded ad result will be returned upon success; otherwise, a rejected promise with an error object will be returned.
     */
    fun showRewardedAd(adUnitName: String,
                       placement: String, extensionParam: String): PromiseInterface<AdResult> {
        // Rewarded ads are shown with AdType.REWARDED through the shared showAd path.
        return showAd(adUnitName, AdType.REWARDED, placement, extensionParam)
    }

    /**
     * Show AppOpen Ad.
     * @param adUnitName AppOpen ad unit name.
     * @param placement AppOpen ad placement name.
     * @return a promise of AppOpen ad result will be returned upon success; otherwise, a rejected promise with an error object will be returned.
     */
    fun showAppOpenAd(adUnitName: String = "appopen", placement: String): PromiseInterface<AdResult> {
        // App-open ads use the unit name "appopen" unless another is given, and always pass an
        // empty extension parameter.
        return showAd(adUnitName, AdType.APPOPEN, placement, "")
    }

    private fun showAd(adUnitName: String,
                    adType: AdType,
                    placement: String,
                    extensionParam: String) : PromiseInterface<AdResult> {
        // Before initialization sdkCore is null. The caller then gets a rejected promise with
        // reason "SdkNotInitialized" instead of an exception.
        return AdapterUtil.sdkCore?.showAdCustomer(adUnitName, adType, placement, extensionParam)
            ?: Promise.rejectedPromise<AdResult>(AdErrorReason("SdkNotInitialized", " Please initialize the SDK first."))
    }

    fun showOfficialRecharge() {
        return AdapterUtil.showOfficialRecharge()
    }

    fun showOfficial() {
        return AdapterUtil.showOfficialWebsite()
    }

    /**
     * Deregister Account.
     */
    fun deregisterAccount() {
        DialogUtil.showAccountDeletionDialog()
    }

    fun fetchProductCatalog(productIds: List<String>): PromiseInterface<List<ProductInfo>> {
        return AdapterUtil.fetchProductCatalog(productIds)
    }

    fun purchase(productId: String, extensionParam: String?): PromiseInterface<PurchaseResult> {
        return AdapterUtil.purchase(productId, extensionParam)
    }

    fun userSet(params: Map<String, Any>) {
        // An empty map is skipped, so no user properties are sent.
        if (params.isNotEmpty()) {
            try {
                // The map goes through Gson to a JSON string and is then parsed into the org.json
                // JSONObject that TDSdkManager takes. Any failure in either step is caught and
                // printed, so the caller never sees an exception and nothing is sent.
                val jsonString = Gson().toJson(params)
                val jsonObject = JSONObject(jsonString)
                TDSdkManager.setUserSet(jsonObject)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun userSetOnce(params: Map<String, Any>) {
        // An empty map is skipped, like in userSet.
        if (params.isNotEmpty()) {
            try {
                // This uses the same Gson-to-JSONObject conversion as userSet, but passes the
                // result to setUserOnce. Errors are printed, not thrown.
                val jsonString = Gson().toJson(params)
                val jsonObject = JSONObject(jsonString)
                TDSdkManager.setUserOnce(jsonObject)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
