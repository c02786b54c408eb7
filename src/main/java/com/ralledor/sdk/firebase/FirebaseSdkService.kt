/*
 * Wraps Firebase and Google Play services calls in one singleton: analytics events, revenue,
 * consent, user id, crash logs, push token and advertising id. Each reporting or fetching method
 * first checks isGooglePlayAvailable, so before the application is initialized or on devices
 * without Play services it does nothing. Event, revenue and user id calls share the lazily created
 * firebaseAnalytics instance, while consent and crash logging use the Firebase KTX accessors. The
 * push token and advertising id arrive asynchronously and are written to PartnerManager and
 * PackageSettings instead of being returned. Most failures are caught and printed rather than
 * thrown to the caller.
 */
package com.ralledor.sdk.firebase

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.Firebase
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.FirebaseAnalytics.ConsentStatus
import com.google.firebase.analytics.FirebaseAnalytics.ConsentType
import com.google.firebase.analytics.analytics
import com.google.firebase.crashlytics.crashlytics
import com.google.firebase.messaging.FirebaseMessaging
import com.ralledor.core.logging.mdebug
import com.ralledor.core.logging.mwarning
import com.ralledor.sdk.common.bridge.AdapterUtil
import com.ralledor.sdk.common.bridge.PartnerManager
import com.ralledor.sdk.common.entity.PackageSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object FirebaseSdkService {

    private const val TAG: String = "FirebaseSdk"

    /**
     * Evaluated once, on first access; if the application is not initialized at that moment, the
     * value stays null for the life of the process and every call that goes through it silently
     * sends nothing.
     */
    private val firebaseAnalytics: FirebaseAnalytics? by lazy {
        if (AdapterUtil.isInitApplication)
            FirebaseAnalytics.getInstance(AdapterUtil.application)
        else null
    }

    /**
     * Returns at once; getAdvertisingIdInfo blocks, so it runs on the IO dispatcher, and
     * PackageSettings.adID is only set later, when that lookup finishes.
     */
    fun getAdIDbyCoroutine(context: Context) {
        if (isGooglePlayAvailable()) {
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val info = AdvertisingIdClient.getAdvertisingIdInfo(context)
                    Log.d(
                        TAG,
                        "$TAG -> info.isLimitAdTrackingEnabled:${info.isLimitAdTrackingEnabled} info.id:${info.id}"
                    )
                    // When ad tracking is limited, a null id is returned, or the id equals the
                    // constant compared here, adID is left as it was.
                    if (!info.isLimitAdTrackingEnabled) {
                        if (info.id != "00000000-0000-0000-0000-000000000000")
                            info.id?.let { PackageSettings.adID = it }
                    }
                } catch (e: Exception) {
                    Log.d(TAG, "$TAG -> info.error. ${e.message}")
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * The token is delivered through the listener, not returned, and ends up in
     * PartnerManager.setPushToken just like a token from onNewToken.
     */
    fun getPushToken() {
        try {
            if (isGooglePlayAvailable()) {
                FirebaseMessaging.getInstance().token
                    .addOnCompleteListener(object : OnCompleteListener<String> {
                        override fun onComplete(task: Task<String>) {
                            // A failed fetch is only logged; nothing retries it here.
                            if (!task.isSuccessful()) {
                                Log.d(
                                    TAG,
                                    "Fetching FCM registration token failed. Error message:" + task.getException()?.message
                                )

                                return
                            }
                            // Get new FCM registration token
                            val token = task.getResult()
                            if (token != null) {
                                Log.d(
                                    TAG,
                                    "FirebaseMessaging -> trackLogin() -> token: $token"
                                )
                                PartnerManager.setPushToken(token)
                            }
                        }
                    })
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Yields false in three cases: the application is not initialized, Play services report any
     * status other than SUCCESS, or the check throws.
     */
    fun isGooglePlayAvailable(): Boolean {
        try {
            return if (!AdapterUtil.isInitApplication) false
            else
                GoogleApiAvailability.getInstance()
                    .isGooglePlayServicesAvailable(AdapterUtil.application) == ConnectionResult.SUCCESS
        } catch (e: Exception) {
            Log.e(TAG, "$TAG -> isGooglePlayAvailable() -> $e")
            e.printStackTrace()
        }
        return false
    }

    /**
     * 记录错误日志
     */
    fun logCrash(error: String) {
        // Adds a message to the Crashlytics log; it does not record a crash on its own.
        if (isGooglePlayAvailable()) {
            try {
                Firebase.crashlytics.log(error)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * 记录事件
     */
    fun logEvent(name: String, params: Map<String, Any>?) {
        if (isGooglePlayAvailable()) {
            try {
                mdebug("Firebase 准备上报事件：$name")
                val bundle = Bundle()
                // A null params map still logs the event, with an empty bundle. Each value is
                // tested in the order String, Boolean, Int, Long, Char, Float, Double; for
                // example, level to 3 becomes putInt, vip to true becomes putBoolean, and a List
                // or a Short value matches no branch and is dropped with a warning.
                params?.forEach { item ->
                    if (item.value is String) bundle.putString(item.key, item.value as String)
                    else if (item.value is Boolean)
                        bundle.putBoolean(item.key, item.value as Boolean)
                    else if (item.value is Int) bundle.putInt(item.key, item.value as Int)
                    else if (item.value is Long) bundle.putLong(item.key, item.value as Long)
                    else if (item.value is Char) bundle.putChar(item.key, item.value as Char)
                    else if (item.value is Float) bundle.putFloat(item.key, item.value as Float)
                    else if (item.value is Double) bundle.putDouble(item.key, item.value as Double)
                    else mwarning(
                        "LogEvent", "向Firebase上报${name}时，键(${item.key})对应的值(value)不是基础数据类型，上报时将被舍弃"
                    )
                }
                // If firebaseAnalytics is null, nothing is sent and no error is raised.
                firebaseAnalytics?.logEvent(name, bundle)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * 记录登录事件
     * [platform] 登录方式
     */
    fun logLoginEvent(platform: String) {
        if (isGooglePlayAvailable()) {
            try {
                // logEvent repeats the availability check and the exception handling, so this call
                // reports only the method parameter.
                logEvent("login", mapOf(Pair("method", platform)))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * 记录收入事件
     * [price] 订单金额
     * [currency] 币种
     * [orderId] 订单号
     */
    fun logRevenue(price: Double, currency: String, orderId: String) {
        if (isGooglePlayAvailable()) {
            mdebug("Firebase 准备上报收入事件 " + price + " " + currency)
            try {
                val bundle = Bundle()
                // Sends the standard purchase event with the order id, currency and amount; for
                // example, 4.99 and USD give value 4.99 with currency USD.
                bundle.putString(FirebaseAnalytics.Param.TRANSACTION_ID, orderId)
                bundle.putString(FirebaseAnalytics.Param.CURRENCY, currency)
                bundle.putDouble(FirebaseAnalytics.Param.VALUE, price)
                firebaseAnalytics?.logEvent(FirebaseAnalytics.Event.PURCHASE, bundle)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * 设置用户同意事件
     */
    fun setConsent(
        adStorage: Boolean,
        analyticsStorage: Boolean,
        adUserData: Boolean,
        adPersonalization: Boolean
    ) {
        if (isGooglePlayAvailable()) {
            try {
                // Uses Firebase.analytics instead of the lazy field, so consent does not depend on
                // firebaseAnalytics being non-null. All four consent types are set in one call,
                // with true mapped to GRANTED and false to DENIED.
                Firebase.analytics.setConsent(
                    mapOf(
                        ConsentType.AD_STORAGE to if (adStorage) ConsentStatus.GRANTED else ConsentStatus.DENIED,
                        ConsentType.ANALYTICS_STORAGE to if (analyticsStorage) ConsentStatus.GRANTED else ConsentStatus.DENIED,
                        ConsentType.AD_USER_DATA to if (adUserData) ConsentStatus.GRANTED else ConsentStatus.DENIED,
                        ConsentType.AD_PERSONALIZATION to if (adPersonalization) ConsentStatus.GRANTED else ConsentStatus.DENIED
                    )
                )
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * 用户Id
     */
    fun setUserId() {
        if (isGooglePlayAvailable()) {
            try {
                // If sdkCore or its current player is null, the analytics user id is left as it
                // was.
                val currentPlayer = AdapterUtil.sdkCore?.currentPlayer
                if (currentPlayer != null) firebaseAnalytics?.setUserId(currentPlayer.playerId)
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun safeCallIfGooglePlayAvailable(block: () -> Unit) {
        if (isGooglePlayAvailable()) {
            block()
        }
    }
}
