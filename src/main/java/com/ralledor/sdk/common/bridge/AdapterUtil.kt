/*
 * Bridges callers to a single BaseGameKit core, which it creates on the first init and keeps in
 * sdkCore. It forwards login, account switching, purchases, catalog lookups, event logging,
 * agreements and real-name verification to that core, and hands results back as promises. Most
 * entry points first test isSdkCoreInit, then either reject with "sdkCore is not init" or return
 * early with a warning. The language, role, remote config, background events and tracking
 * accessors read through to the core once it exists. A purchase passes an age gate and a player
 * and role check before the payment activity starts.
 */
package com.ralledor.sdk.common.bridge

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Point
import android.net.Uri
import android.os.Build
import android.util.Log
import android.widget.Toast
import com.ralledor.core.BackgroundEvents
import com.ralledor.core.BaseGameKit
import com.ralledor.core.entities.AgreementType
import com.ralledor.core.entities.GamePlayer
import com.ralledor.core.entities.GameRole
import com.ralledor.core.entities.Platform
import com.ralledor.core.entities.PlatformCredentials
import com.ralledor.core.entities.Player
import com.ralledor.core.entities.RealNameCredentials
import com.ralledor.core.entities.RemoteGameConfig
import com.ralledor.core.entities.SharingData
import com.ralledor.core.globals.Language
import com.ralledor.core.logging.mdebug
import com.ralledor.core.logging.mwarning
import com.ralledor.core.payment.entities.ProductInfo
import com.ralledor.core.payment.entities.PurchaseResult
import com.ralledor.core.tracking.TrackingKit
import com.ralledor.core.utils.Promise
import com.ralledor.core.utils.PromiseInterface
import com.ralledor.sdk.billing.PamentCallActivity
import com.ralledor.sdk.common.core.DeviceInfoUtil
import com.ralledor.sdk.common.core.context.ContextWrapperUtil
import com.ralledor.sdk.common.core.runtime.ActivityUtil
import com.ralledor.sdk.common.core.runtime.NovaApplication
import com.ralledor.sdk.common.entity.PackageSettings
import com.ralledor.sdk.common.ui.DialogUtil
import com.ralledor.sdk.mqtt.AndroidMQTTEngine
import com.ralledor.sdk.track.FirebaseSdkManager
import com.ralledor.sdk.track.TDSdkManager
import com.ralledor.sdk.user.UserCenterActivity
import com.ralledor.sdk.widget.CustomFloatingView
import java.security.MessageDigest
import org.json.JSONException
import org.json.JSONObject

object AdapterUtil {
    /**
     * Null until initSelf assigns it. Every isSdkCoreInit check and every sdkCore!! below depends
     * on this field, and later init calls never replace it.
     */
    var sdkCore: BaseGameKit? = null
    val sharingData = SharingData()
    /**
     * Created on demand by ageLimitView() and then reused, so repeated show calls act on the same
     * floating view.
     */
    var ageLimitView: CustomFloatingView? = null

    /** Age-signal gate used by [purchase]; skipped when the remote config disallows it or outside the Google channel. */
    private fun checkAge(): PromiseInterface<Unit> {
        // The comparison with false means a missing core or a null config still goes on to the age
        // check; only an explicit false skips it.
        if (sdkCore?.remoteGameConfig?.ageSignalsAllowed == false) {
            mwarning("Bridge.checkAge -> ageSignalsAllowed is false。 Continue purchase without age check.")
            return Promise.resolvedPromise(Unit)
        }
        // Any other channel value, including a missing setting, resolves at once without an age
        // check.
        if (PackageSettings.get("sCode") != "google") {
            return Promise.resolvedPromise(Unit)
        }
        return FirebaseSdkManager.fetchAgeSignals()
    }

    /**
     * Assigned only in initSelf; reading it earlier throws UninitializedPropertyAccessException,
     * so guard with isInitApplication.
     */
    lateinit var application: Application
    val isInitApplication: Boolean
        get() = ::application.isInitialized

    /**
     * Lateinit, so reading it before assignment throws; check isInitCurrentActivity first. The
     * methods in this object use ActivityUtil.currentActivity instead.
     */
    lateinit var currentActivity: Activity
    val isInitCurrentActivity: Boolean
        get() = ::currentActivity.isInitialized

    /**
     * Kept on the core, not here: before init a set is dropped and a get returns null, which makes
     * purchase reject.
     */
    var currentGameRole: GameRole?
        get() {
            return sdkCore?.currentGameRole
        }
        set(value) {
            sdkCore?.currentGameRole = value
        }
    val isSdkCoreInit: Boolean
        get() = sdkCore != null

    /**
     * The backing field only serves reads before the core exists; after that the getter returns
     * the core's language, which can differ from the field if the core's value is changed
     * directly.
     */
    var currentLanguage: Language = Language.ENGLISH
        get() {
            if (isSdkCoreInit) {
                return sdkCore!!.currentLanguage
            }
            return field
        }
        set(value) {
            field = value
            sdkCore?.currentLanguage = value

            // Wrapping the context is skipped when this setter runs before application is
            // assigned, so initSelf assigns application first.
            if (AdapterUtil.isInitApplication) {
                ContextWrapperUtil.wrap(AdapterUtil.application, value.lang)
            }
            // Only a JSONException from setting the tracking super property is caught and printed;
            // any other exception reaches the caller.
            try {
                TDSdkManager.setSuperProperties(mapOf("game_lang" to value.lang))
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    /**
     * This getter and the two after it return null until the core exists.
     */
    val remoteConfig: RemoteGameConfig?
        get() {
            if (isSdkCoreInit) {
                return sdkCore!!.remoteGameConfig
            }
            return null
        }
    val backgroundEvents: BackgroundEvents?
        get() {
            if (isSdkCoreInit) {
                return sdkCore!!.backgroundEvents
            }
            return null
        }

    val trackingKit: TrackingKit?
        get() {
            if (isSdkCoreInit) {
                return sdkCore!!.trackingKit
            }
            return null
        }

    /** Log the installer package and the signing cert's SHA-256 / SHA-1. */
    private fun getInstallFrom(activity: Activity) {
        try {
            // On API 30 and up the installer comes from getInstallSourceInfo and may be null; the
            // event below maps null to "unknown". Older versions default to "unknown" directly.
            val installationSource = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val installSourceInfo =
                    activity.packageManager.getInstallSourceInfo(activity.packageName)
                installSourceInfo.installingPackageName
            } else {
                activity.packageManager.getInstallerPackageName(activity.packageName)
                    ?: "unknown"
            }

            val sha256 = getAppSignatureDigest(activity, "SHA-256")
            // "SHA" is the standard MessageDigest name for SHA-1.
            val sha1 = getAppSignatureDigest(activity, "SHA")
            mdebug(
                "getInstallFrom -> installingPackageName: $installationSource -> sha256:$sha256 -> sha1:$sha1"
            )

            // Sent only to the TD consumer, and skipped silently when the core or its tracking kit
            // is missing.
            sdkCore?.trackingKit?.logEvent(
                "sdkInstallInfo", mapOf(
                    "source" to (installationSource ?: "unknown"),
                    "sha256" to sha256,
                    "sha1" to sha1,
                    "isDebug" to (sdkCore?.isDebug ?: false)
                ), TrackingKit.TD
            )
        } catch (e: Exception) {
            // Any failure, such as an unknown package name, is only logged, so login carries on.
            mdebug("getInstallFrom -> exception: ${e.message}")
        }
    }

    /** Uppercase hex digest of the app's signing certificate using [algorithm]; empty on failure or below API 28. */
    fun getAppSignatureDigest(context: Context, algorithm: String): String {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val flags = PackageManager.GET_SIGNING_CERTIFICATES
                val packageInfo = context.packageManager.getPackageInfo(context.packageName, flags)
                val signingInfo = packageInfo.signingInfo
                if (signingInfo != null) {
                    val signers = signingInfo.apkContentsSigners
                    // Only the first signer is hashed. An empty signer array throws, which the
                    // catch turns into "".
                    val signature = signers[0].toByteArray()
                    val md = MessageDigest.getInstance(algorithm)
                    val digest = md.digest(signature)
                    // Each byte becomes two uppercase hex digits, so a byte of -1 gives "FF" and a
                    // SHA-256 digest gives 64 characters.
                    digest.joinToString("") { String.format("%02X", it) }
                } else {
                    ""
                }
            } else {
                ""
            }
        } catch (e: Exception) {
            mdebug("getAppSignatureDigest -> exception: ${e.message}")
            ""
        }
    }

    fun fetchProductCatalog(productIds: List<String>): PromiseInterface<List<ProductInfo>> {
        if (!isSdkCoreInit) {
            mwarning("Bridge.fetchProductCatalog -> sdkCore is not init")
            return Promise.rejectedPromise(Throwable("sdkCore is not init"))
        }
        // Catalog lookups go straight to the core's payment handler; rejection or failure comes
        // from that call.
        return sdkCore!!.engine.paymentHandler.getAppProductInfo(productIds)
    }

    fun init(
        application: Application,
        isDebug: Boolean,
        language: Language
    ): PromiseInterface<Unit> {
        // Once the core exists, this only re-runs its init. The application, debug flag and
        // language passed in are ignored after the first call.
        if (isSdkCoreInit) {
            return sdkCore!!.init()
        } else {
            return initSelf(application, isDebug, language)
        }
    }

    private fun initSelf(
        appContext: Application,
        debug: Boolean,
        language: Language
    ): PromiseInterface<Unit> {
        // Must come before the currentLanguage assignment below, whose setter wraps the
        // application context only when application is initialized.
        application = appContext
        FirebaseSdkManager.getAdIDbyCoroutine(application)

        sdkCore = BaseGameKit(EngineInterfaceImpl(), AndroidMQTTEngine(), language)
        sdkCore?.isDebug = debug

        // Runs after the core is created, so the setter also pushes the language to the core and
        // records it as a tracking property.
        currentLanguage = language

        mdebug(" sdkCore -> hashCode: ${sdkCore?.hashCode() ?: 0}")

        PartnerManager.init(appContext, debug)
        val promise = Promise<Unit>()
        // The returned promise resolves as soon as core init succeeds. Device info and integrity
        // preparation run after that, so they do not delay the caller.
        sdkCore!!.init().then {
            promise.resolve(Unit)

            DeviceInfoUtil.getDeviceInfo()

            FirebaseSdkManager.prepareIntegrity(appContext)
        }.otherwise {
            promise.reject(it)
        }

        // A separate listener: the ad check runs when the remote config fetch finishes, whether or
        // not the init promise has settled.
        sdkCore!!.backgroundEvents.fetchConfigFinished.then {
            mdebug(" Config loaded, next to Check()")
            invokeAdCheck()
        }

        return promise
    }

    /** Calls check() on the optional AdMob and AppLovin MAX modules through reflection, when present. */
    private fun invokeAdCheck() {
        try {
            // Class.forName throws ClassNotFoundException when the module is not packaged. The
            // Kotlin object's static INSTANCE field is read with a null receiver.
            val kls = Class.forName("com.ralledor.sdk.ads.admob.Admob")
            val inst = kls.getDeclaredField("INSTANCE").get(null)
            val method = kls.getMethod("check")
            method.invoke(inst)
        } catch (e: Exception) {
            mdebug("Admob.check() failed or not available: ${e.message}")
        }

        // A separate try block, so a missing AdMob module does not stop the AppLovin check.
        try {
            val kls = Class.forName("com.ralledor.sdk.ads.max.AppLovinMax")
            val inst = kls.getDeclaredField("INSTANCE").get(null)
            val method = kls.getMethod("check")
            method.invoke(inst)
        } catch (e: Exception) {
            mdebug("AppLovinMax.check() failed or not available: ${e.message}")
        }
    }

    fun login(activity: Activity): PromiseInterface<GamePlayer> {
        // Runs before the init check, so install info is logged even when login is then rejected;
        // the event itself is skipped while the core is null.
        getInstallFrom(activity)
        val promise = Promise<GamePlayer>()
        try {
            if (!isSdkCoreInit) {
                mwarning("Bridge.login -> sdkCore is not init")
                promise.reject(Throwable("sdkCore is not init"))
                return promise
            }
            sdkCore!!.login().then {
                // Resolves with the player's reveal value before showing the result dialog. Every
                // successful login re-runs the ad checks.
                promise.resolve(it.reveal)
                DialogUtil.showLoginResult(activity,it)
                invokeAdCheck()
            }.otherwise {
                promise.reject(it)
            }

            return promise
        } catch (e: Exception) {
            mwarning("Bridge.login -> exception:${e.message}")
            promise.reject(Throwable(e.message))
            return promise
        }
    }

    fun switchAccount(): PromiseInterface<GamePlayer> {
        val promise = Promise<GamePlayer>()
        try {
            if (!isSdkCoreInit) {
                mwarning("Bridge.switchAccount -> sdkCore is not init")
                promise.reject(Throwable("sdkCore is not init"))
                return promise
            }
            // The core logs in again with true only after the user confirms. A rejected
            // confirmation rejects the result, and the player is rebuilt from id, platform and
            // token.
            DialogUtil.showSwitchConfirm().then { _ ->
                sdkCore!!.login(true).then {
                    promise.resolve(GamePlayer(it.playerId, it.platform, it.playerToken))
                }.otherwise {
                    promise.reject(it)
                }

            }.otherwise {
                promise.reject(it)
            }

            return promise
        } catch (e: Exception) {
            mwarning("Bridge.switchAccount -> exception:${e.message}")
            promise.reject(Throwable(e.message))
            return promise
        }

    }

    fun purchase(productId: String, extensionParam: String?): PromiseInterface<PurchaseResult> {
        val promise = Promise<PurchaseResult>()
        try {
            if (!isSdkCoreInit) {
                mwarning("Bridge.purchase -> sdkCore is not init")
                promise.reject(Throwable("sdkCore is not init"))
                return promise
            }

            checkAge().then {
                // Rejects when there is no player, an empty playerId, no role or an empty roleId.
                // The message says "currentGameRole is null" in all four cases.
                val result = if (sdkCore?.currentPlayer == null || sdkCore?.currentPlayer!!.playerId.isEmpty() || AdapterUtil.currentGameRole == null || AdapterUtil.currentGameRole!!.roleId.isEmpty()) {
                    Promise.rejectedPromise<PurchaseResult>(Throwable("currentGameRole is null"))
                } else {
                    // The payment activity is started from ActivityUtil's current activity, and
                    // its promise becomes the result.
                    PamentCallActivity.startSelf(
                        ActivityUtil.currentActivity,
                        productId,
                        extensionParam
                    )
                }
                result.takeDelegation(promise)
            }.otherwise {
                promise.reject(it)
            }

            return promise
        } catch (e: Exception) {
            mwarning("Bridge.purchase -> exception:${e.message}")
            // Unlike the sdkCore check above, this path returns a new rejected promise carrying
            // the original exception.
            return Promise.rejectedPromise(e)
        }
    }

    /**
     * consumer selects the tracking destination, as TrackingKit.TD does in getInstallFrom. Both
     * the missing-core case and failures end with a warning.
     */
    fun logEvent(eventName: String, parameters: Map<String, Any>?, consumer: Int) {
        try {
            if (!isSdkCoreInit) {
                mwarning("Bridge.logEvent -> sdkCore is not init")
                return
            }
            sdkCore!!.trackingKit.logEvent(eventName, parameters,consumer)
        } catch (e: Exception) {
            mwarning("Bridge.logEvent -> $eventName -> exception:${e.message}")
            return
        }
    }

    fun showOfficialWebsite() {
        sdkCore?.showOfficial()
    }

    fun showOfficialRecharge() {
        sdkCore?.showOfficialRecharge()
    }

    fun showAgreement(type: AgreementType) {
        val agreement = sdkCore?.getAgreement(type)

        // Does nothing when the core is missing or has no agreement URL of that type.
        if (agreement.isNullOrEmpty()) {
            return
        }

        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(agreement)

        // A null resolveActivity means no installed app handles the VIEW intent, so a toast
        // replaces startActivity, which would otherwise throw ActivityNotFoundException.
        if (intent.resolveActivity(ActivityUtil.currentActivity.packageManager) == null) {
            Toast.makeText(ActivityUtil.currentActivity,"No browser found on your device.",Toast.LENGTH_SHORT).show()
        } else {
            ActivityUtil.currentActivity.startActivity(intent)
        }
    }

    fun showUserCenter(activity: Activity) {
        // Only a destroyed activity is refused; an activity that is finishing can still start the
        // user center.
        if (!activity.isDestroyed) {
            val intent = Intent(activity, UserCenterActivity::class.java)
            activity.startActivity(intent)
        } else {
            mwarning("Bridge.showUserCenter -> currentActivity is not init")
        }
    }

    fun startRealNameVerification(credentials: RealNameCredentials): PromiseInterface<Unit> {
        // Returns a rejected promise when the core is null; otherwise the core's own verification
        // promise.
        return sdkCore?.verifyRealName(credentials) ?: return Promise.rejectedPromise(Throwable("sdkCore is not init"))
    }

    fun loginByPlatform(
        activity: Activity,
        platform: Platform,
        platformCredential: PlatformCredentials
    ): PromiseInterface<Player> {
        val promise = Promise<Player>()
        try {
            if (!isSdkCoreInit) {
                mwarning("Bridge.loginByPlatform -> sdkCore is not init")
                promise.reject(Throwable("sdkCore is not init"))
                return promise
            }
            // Outcomes are routed into the promise created above; the catch only covers
            // synchronous failures.
            sdkCore!!.loginForPlatform(platform, platformCredential).takeDelegation(promise)
            return promise
        } catch (e: Exception) {
            mwarning("Bridge.loginByPlatform -> exception:${e.message}")
            return Promise.rejectedPromise(e)
        }
    }

    fun ageLimitView(isHidden: Boolean, initialPoint: Point) {
        val currentActivity = ActivityUtil.currentActivity
        // Shows the view only when the activity is alive and isHidden is false. Otherwise any
        // existing view is dismissed, so passing true hides it.
        if (!currentActivity.isDestroyed
            && !currentActivity.isFinishing
            && !isHidden
        ) {

            if (ageLimitView == null) {
                ageLimitView = CustomFloatingView()
            }
            ageLimitView?.let {
                it.show(currentActivity, initialPoint)
            }
        } else {
            mwarning("Bridge.ageLimitView -> currentActivity is not init")
            ageLimitView?.dismiss()
        }
    }

    /** Finish every tracked SDK Activity and clear the list. */
    internal fun exitSdkActivity() {
        // Entries whose get() returns null are skipped. Clearing afterwards means a second call
        // does nothing.
        for (item in NovaApplication.activityList) {
            if (item.get() != null) {
                item.get()!!.finish()
            }
        }

        NovaApplication.activityList.clear()
    }

    fun extractFBInstallReferrerJSON(fbInstallReferrer: String): JSONObject? {
        return try {
            // Malformed referrer text yields null instead of throwing, so callers must handle
            // null.
            JSONObject(fbInstallReferrer)
        } catch (e: JSONException) {
            Log.d("example", e.message!!)
            null
        }
    }
}
