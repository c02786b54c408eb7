/*
 * Wraps the AppLovin MAX SDK as one mediation backend: init reads the SDK key and ad unit IDs from
 * manifest meta-data and third-party tokens, then starts the SDK asynchronously. The SDK callback
 * builds one manager per unit ID in the rewarded and app-open maps, sets isInitialized, and starts
 * preloading. The preload methods and showAd read the shared flags and manager maps, and showAd
 * refuses to run until isInitialized is true. check() adds managers for unit IDs from the core SDK
 * after init, and showAdInternal turns a manager's show callback into a promise that settles once.
 */
package com.ralledor.sdk.ads.max

import android.app.Application
import android.content.pm.PackageItemInfo
import android.content.pm.PackageManager
import android.os.SystemClock
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import com.facebook.ads.AdSettings
import com.ralledor.core.entities.AdMediation
import com.ralledor.core.entities.AdParams
import com.ralledor.core.entities.AdResult
import com.ralledor.core.entities.AdType
import com.ralledor.core.entities.AdErrorType
import com.ralledor.core.entities.ThirdPartyTokens
import com.ralledor.core.logging.mdebug
import com.ralledor.core.logging.mwarning
import com.ralledor.core.reasons.AdErrorReason
import com.ralledor.core.utils.Promise
import com.ralledor.core.utils.PromiseInterface
import com.ralledor.core.utils.PromiseState
import com.ralledor.sdk.ads.MediationUtils
import com.ralledor.sdk.common.bridge.AdapterUtil
import com.ralledor.sdk.common.core.reflection.ClazzUtil
import com.ralledor.sdk.common.core.runtime.ActivityUtil
import com.ralledor.sdk.track.TDSdkManager
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * AppLovin MAX (AppLovinSdk) wrapper.
 *
 * Pattern:
 *   Initialize → Create AppLovinSdkInitializationConfiguration
 *              → instance.initialize(config, callback)
 */
object AppLovinMax : MediationUtils(AdMediation.APPLOVIN_MAX) {
    /**
     * Becomes true only inside the SDK initialize callback, after the managers are built; the
     * preload waits and showAd's guard depend on it.
     */
    val isInitialized = AtomicBoolean(false)
    /**
     * Once true, preLoadRewardedAd returns at once, so rewarded preloading runs at most once per
     * flag value.
     */
    val isPreLoadRewardedAd = AtomicBoolean(false)
    /**
     * Set true either after app-open managers were told to load or when app-open preloading is
     * turned off; either way later preLoadAppOpenAd calls return early.
     */
    val isPreLoadAppOpenAd = AtomicBoolean(false)

    /**
     * Keyed by ad unit ID, one manager per ID; a ConcurrentHashMap because the init callback,
     * check(), showAd and main-thread coroutines all touch it.
     */
    var rewardedManagers: MutableMap<String, MaxRewardedAdManager> = ConcurrentHashMap()
    var appOpenManagers: MutableMap<String, MaxAppOpenAdManager> = ConcurrentHashMap()
    /**
     * Read in the init callback to log how many milliseconds initialization took.
     */
    var initStartTime: Long = 0L

    fun init(
        application: Application,
        isDebug: Boolean = false,
        weight: Int,
        token: ThirdPartyTokens? = null
    ) {
        // Stored before the early returns, so check() and the manager factories have an
        // application even when init returns early.
        this.isDebug = isDebug
        this.application = application

        if (isInitialized.get()) {
            printLog("AppLovin is already initialized. Next to check()")
            check()
            return
        }

        // abs means a negative weight still initializes; only 0 skips it, e.g. weight -3 proceeds,
        // weight 0 returns.
        if (abs(weight) < 1) {
            printLog("AppLovin weight is 0, skip initialization.")
            return
        }

        // Checks that the AppLovin class is present before any AppLovin type is touched.
        if (!ClazzUtil.checkClazz("com.applovin.sdk.AppLovinSdk")) {
            printLog("AppLovin SDK is not found.")
            return
        }
        try {
            initStartTime = SystemClock.elapsedRealtime()

            //SDK key
            val appInfo = application.packageManager.getApplicationInfo(
                application.packageName,
                PackageManager.GET_META_DATA
            )
            // With no manifest meta-data there is no SDK key, so init returns and isInitialized
            // stays false.
            val metaData = appInfo.metaData ?: return
            val sdkKey = metaData.getString("maxSdkKey", "")!!
            if (sdkKey.isEmpty()) {
                mwarning("AppLovin -> MAX_SDK_KEY is empty.")
                return
            }


            // Unit IDs are gathered in this order: rewarded then app-open from the tokens, then
            // rewarded then app-open from comma-separated meta-data.
            var adUnitIds: List<String> = emptyList()
            token?.findAllAdUnitId(AdType.REWARDED, AdMediation.APPLOVIN_MAX)?.toList()?.let {
                adUnitIds = adUnitIds + it
            }

            printLog("$TAG AppLovinMax Ad Unit IDs from cache1: $adUnitIds")

            token?.findAllAdUnitId(AdType.APPOPEN, AdMediation.APPLOVIN_MAX)?.toList()?.let {
                adUnitIds = adUnitIds + it
            }

            printLog("$TAG AppLovinMax Ad Unit IDs from cache2: $adUnitIds")

            val rewardedString = metaData.getString("maxRewardedUnitIds", "")!!
            // A value such as " a, ,b" splits, trims and drops blanks to give ["a", "b"].
            if (rewardedString.isNotEmpty()) {
                adUnitIds =
                    adUnitIds + rewardedString.split(',').map { it.trim() }
                        .filter { it.isNotEmpty() }
            }


            printLog("$TAG AppLovinMax Ad Unit IDs from cache3: $adUnitIds")

            val appOpenString = metaData.getString("maxAppOpenUnitIds", "")!!
            if (appOpenString.isNotEmpty()) {
                adUnitIds =
                    adUnitIds + appOpenString.split(',').map { it.trim() }.filter { it.isNotEmpty() }
            }


            printLog("$TAG AppLovinMax Ad Unit IDs from cache4: $adUnitIds")
            // The same ID can arrive from tokens and meta-data, so duplicates are removed before
            // the list reaches the SDK configuration.
            val distinctAdUnitIds = adUnitIds.distinct()
            printLog("$TAG AppLovinMax Ad Unit IDs from cache5: $distinctAdUnitIds")
            val initConfig = AppLovinSdkInitializationConfiguration
                .builder(sdkKey, application)
                .setMediationProvider("max")
                .setAdUnitIds(distinctAdUnitIds)
                .build()

            // Facebook
            AdSettings.setDataProcessingOptions(emptyArray())

            AppLovinSdk.getInstance(application).apply {
                settings.setVerboseLogging(isDebug)
                settings.setUserIdentifier(TDSdkManager.getDistinctId())

                // The callback runs once the SDK has finished initializing, and everything after
                // this point happens only if that completes.
                initialize(initConfig) { config ->
                    printLog(" AppLovinSdk.getInstance(this).initialize success! isDebug: $isDebug")

                    // App-open managers are built only when tokens exist and app-open preloading
                    // is on; rewarded managers are built even with null tokens.
                    if (token != null && checkAppOpenIsPreload()) {
                        initAdUtils(appInfo, token, AdType.APPOPEN, "maxAppOpenUnitIds")
                    }

                    initAdUtils(appInfo, token, AdType.REWARDED, "maxRewardedUnitIds")

                    // Set before the preload calls so they take their direct path instead of
                    // starting a polling coroutine.
                    AppLovinMax.isInitialized.set(true)
                    preLoadAppOpenAd()
                    preLoadRewardedAd()

                    printLog("AppLovin Max init finish spend time ${SystemClock.elapsedRealtime() - initStartTime}ms.")
                }
            }
        } catch (e: Exception) {
            // Any exception leaves isInitialized false, so showAd keeps rejecting.
            e.printStackTrace()
        }
    }


    /**
     * Runs on the IO dispatcher: starts the app-open preload, waits 3 seconds, then starts the
     * rewarded preload.
     */
    suspend fun preloadSequentially() = withContext(Dispatchers.IO) {

        printLog("Preloading AppOpen Ads... ${AppLovinSdk.getInstance(application).isInitialized}")

        preLoadAppOpenAd()
        delay(3000L)
        printLog("Preloading Rewarded Ads...")
        preLoadRewardedAd()
    }

    fun preLoadAppOpenAd() {
        printLog("$TAG preLoadAppOpenAd called. AppLovinSdk isInitialized:${AppLovinSdk.getInstance(application).isInitialized}")
        printLog("$TAG preLoadAppOpenAd called. isInitialized:${isInitialized.get()}, checkAppOpenIsPreload():${checkAppOpenIsPreload()}, isPreLoadAppOpenAd: ${isPreLoadAppOpenAd.get()}, ")

        // When app-open preloading is off, the flag is marked done, so if checkAppOpenIsPreload
        // later returns true this method still returns early.
        if (!checkAppOpenIsPreload()) {
            isPreLoadAppOpenAd.getAndSet(true)
            return
        }

        // Nếu đã preload rồi thì thôi
        if (isPreLoadAppOpenAd.get()) return

        printLog("$TAG -> Attempting to preload App Open Ad...")

        // Shared by the direct and the deferred path; the flag is set only after ensureLoaded has
        // been called on every manager present in the map at that moment.
        val doPreloadLogic = {
            printLog("$TAG preLoadAppOpenAd called. Start to preload AppOpen ads. ${appOpenManagers.keys}")
            for ((_, manager) in appOpenManagers) {
                manager.ensureLoaded()
            }
            isPreLoadAppOpenAd.getAndSet(true)
        }

        // Before init completes, a main-thread coroutine checks isInitialized every 50 ms and
        // preloads once it is true.
        if (!isInitialized.get()) {
            // Wait for the SDK to finish initializing before preloading
            CoroutineScope(Dispatchers.Main).launch {
                while (!isInitialized.get()) {
                    delay(50)
                }
                doPreloadLogic()
            }
        } else {
            doPreloadLogic()
        }
    }

    fun preLoadRewardedAd() {
        printLog("preLoadRewardedAd called. isInitialized:${isInitialized.get()}, isPreLoadRewardedAd: ${isPreLoadRewardedAd.get()} ")

        // There is no app-open-style switch here, so rewarded preloading depends only on this
        // flag.
        if (isPreLoadRewardedAd.get()) return

        printLog("$TAG -> Attempting to preload Rewarded Ad...")

        val doPreloadLogic = {
            printLog("$TAG preLoadRewardedAd called. Start to preload Rewarded ads. ${rewardedManagers.keys}")
            for ((_, manager) in rewardedManagers) {
                manager.ensureLoaded()
            }
            isPreLoadRewardedAd.getAndSet(true)
        }

        if (!isInitialized.get()) {
            // Wait for the SDK to finish initializing before preloading
            CoroutineScope(Dispatchers.Main).launch {
                // Waits 2 seconds before polling, so rewarded loading starts after app-open
                // loading when both are waiting on init.
                delay(2000L)

                while (!isInitialized.get()) {
                    delay(50)
                }
                doPreloadLogic()


            }
        } else {
            doPreloadLogic()
        }
    }


    private fun initAdUtils(
        appInfo: PackageItemInfo,
        tokens: ThirdPartyTokens?,
        adType: AdType,
        metaDataName: String
    ) {
        // Unit IDs come from tokens and the meta-data key named by metaDataName, through
        // fetchUnitIds.
        val unitIds = fetchUnitIds(appInfo, tokens, adType, metaDataName)

        for (unitId in unitIds) {
            printLog("${mediation} Ad Unit ID: $unitId")
            // Empty IDs are skipped, so no manager is created with a blank unit ID.
            if (unitId.isNotEmpty()) {
                when (adType) {
                    AdType.REWARDED -> {
                        rewardedManagers.getOrCreateSafe(unitId) {
                            MaxRewardedAdManager(
                                application!!,
                                unitId
                            )
                        }
                    }
                    AdType.APPOPEN -> {
                        appOpenManagers.getOrCreateSafe(unitId) {
                            MaxAppOpenAdManager(
                                application!!,
                                unitId
                            )
                        }
                    }

                    else -> {
                        // Only REWARDED and APPOPEN have managers; any other type is logged and
                        // ignored.
                        printLog("Ad type $adType is not supported in initAdUtils of APPLOVIN_MAX")
                    }
                }
            }
        }
    }


    /**
     * Adds managers for unit IDs the core SDK reports after init; it does nothing before
     * isInitialized is true.
     */
    fun check() {
        printLog("check() -> isInitialized: $isInitialized")
        if (!isInitialized.get()) return

        printLog("check() -> AppLovin is already initialized.")
        // If sdkCore is null, orEmpty gives an empty list and the loop is skipped.
        for (adUnitId in AdapterUtil.sdkCore?.getAllAdUnitIds(AdType.REWARDED, AdMediation.APPLOVIN_MAX).orEmpty()) {
            mdebug("AppLovin -> check() -> check ${AdType.REWARDED} adUnitId: $adUnitId")
            if (adUnitId.isNotEmpty()) {
                rewardedManagers.getOrCreateSafe(adUnitId) {
                    MaxRewardedAdManager(
                        application!!,
                        adUnitId
                    )
                }
            }
        }

        for (adUnitId in AdapterUtil.sdkCore?.getAllAdUnitIds(AdType.APPOPEN, AdMediation.APPLOVIN_MAX).orEmpty()) {
            mdebug("AppLovin -> check() -> check ${AdType.APPOPEN} adUnitId: $adUnitId")
            if (adUnitId.isNotEmpty()) {
                appOpenManagers.getOrCreateSafe(adUnitId) {
                    MaxAppOpenAdManager(
                        application!!,
                        adUnitId
                    )
                }
            }
        }

    }

    /**
     * Resolves with the given params when the manager reports success; rejects at once if not
     * initialized or if the type is neither rewarded nor app-open.
     */
    fun showAd(adParams: AdParams, customerData: String): PromiseInterface<AdResult> {
        if (!isInitialized.get())
            return Promise.rejectedPromise(
                AdErrorReason(
                    "MediationNotInitialized",
                    "AppLovin Max is not initialized."
                )
            )

        return when (adParams.type) {
            AdType.REWARDED -> {
                // A unit ID not seen during init or check() still gets a manager here, created on
                // demand.
                val manager = rewardedManagers.getOrCreateSafe(adParams.unitId) {
                    MaxRewardedAdManager(
                        application!!,
                        adParams.unitId
                    )
                }
                // Shows on ActivityUtil.currentActivity, the activity read at the moment of the
                // call.
                showAdInternal(manager, adParams, customerData) { mgr, params, data, cb ->
                    mgr.show(ActivityUtil.currentActivity, params, data, cb)
                }
            }

            AdType.APPOPEN -> {
                val manager = appOpenManagers.getOrCreateSafe(adParams.unitId) {
                    MaxAppOpenAdManager(
                        application!!,
                        adParams.unitId
                    )
                }
                showAdInternal(manager, adParams, customerData) { mgr, params, data, cb ->
                    mgr.show(ActivityUtil.currentActivity, params, data, cb)
                }
            }

            else -> {
                //fallback
                Promise.rejectedPromise(
                    AdErrorReason(
                        "DontSupportAdType",
                        "Unsupported ad type ${adParams.type}"
                    )
                )
            }
        }
    }


    /**
     * Generic over the manager type, so rewarded and app-open managers share one
     * callback-to-promise bridge.
     */
    private fun <T> showAdInternal(
        manager: T,
        adParams: AdParams,
        customerData: String,
        showFunc: (T, AdParams, String, (Boolean, AdErrorType, String?) -> Unit) -> Unit
    ): PromiseInterface<AdResult> {
        val promise = Promise<AdResult>()
        // Only the first callback settles the promise, because later calls find it no longer
        // pending and are ignored.
        showFunc(manager, adParams, customerData) { success, errorType, msg ->
            if (promise.state == PromiseState.PENDING)
                // A failure is rejected with the error type's name as the reason code, and with
                // "Show ad failed" when no message is given.
                if (success) {
                    promise.resolve(AdResult(adParams))
                } else promise.reject(
                    AdErrorReason(
                        errorType.name,
                        msg ?: "Show ad failed"
                    )
                )
        }

        return promise
    }
}
