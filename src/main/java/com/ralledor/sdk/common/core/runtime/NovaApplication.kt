/*
 * Bootstraps the SDK from the host app's Application.onCreate. It runs only in the main process,
 * then sets up MMKV-backed storage and copies manifest meta-data plus package and device details
 * into PackageSettings through put. It also registers process and activity lifecycle callbacks. Ad
 * networks are not started during startup: on the first foreground, initAd runs if a stored DMA
 * flag is non-empty, and it loads Admob and AppLovin MAX by reflection so either module may be
 * absent. The callbacks write shared state (isEnterBack, foregroundCount, activityList,
 * AdapterUtil.currentActivity) that other code reads. initAd depends on application and
 * localStorageInstance, which onCreate sets first.
 */
package com.ralledor.sdk.common.core.runtime

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.os.SystemClock
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.getkeepsafe.relinker.ReLinker
import com.ralledor.core.entities.AdMediation
import com.ralledor.core.entities.RemoteGameConfig
import com.ralledor.core.entities.ThirdPartyTokens
import com.ralledor.core.logging.mdebug
import com.ralledor.sdk.common.bridge.AdapterUtil
import com.ralledor.sdk.common.core.Constant
import com.ralledor.sdk.common.core.DeviceInfoUtil
import com.ralledor.sdk.common.core.storage.PersistentMutableKVStorage
import com.ralledor.sdk.common.entity.PackageSettings.Companion.put
import com.ralledor.sdk.track.FirebaseSdkManager
import com.tencent.mmkv.MMKV
import java.lang.ref.WeakReference

object NovaApplication {
    const val TAG = "[NovaApplication]"
    /**
     * Set to true by the process-level onStop and back to false by onStart, so it reflects whether
     * the whole app is in the background.
     */
    var isEnterBack: Boolean = false
    /**
     * Holds only activities whose class name starts with com.ralledor.sdk. Nothing in this object
     * removes entries, so readers must skip references whose get() returns null.
     */
    val activityList: MutableList<WeakReference<Activity>> = mutableListOf()
    /**
     * Becomes true only when the meta-data developerMode equals "develop". It gates the println
     * fallback in printLog and is passed to each ad network's init.
     */
    var isPrintLog: Boolean = false
    /**
     * -1 means no activity has started yet. Each start adds one and each stop subtracts one: A
     * started (1), B started (2), A stopped (1).
     */
    var foregroundCount: Int = -1
    var application: Application? = null
    /**
     * Stays null if both MMKV load attempts in initMMKV fail.
     */
    var mmkvDefault: MMKV? = null
    var localStorageInstance: PersistentMutableKVStorage? = null

    /**
     * Returns the class name of the first MAIN/LAUNCHER activity in this package, or null when the
     * query finds none.
     */
    private fun getLauncherActivityName(application: Application): String? {
        val intent = Intent(Intent.ACTION_MAIN)
        intent.addCategory(Intent.CATEGORY_LAUNCHER)
        intent.setPackage(application.packageName) // 指定包名，避免无效结果
        val packageManager = application.packageManager
        val resolveInfoList = packageManager.queryIntentActivities(intent, 0)

        return if (resolveInfoList.isNotEmpty()) {
            val resolveInfo = resolveInfoList[0]
            resolveInfo.activityInfo.name
        } else null
    }

    /**
     * Copies each manifest meta-data key into PackageSettings, defaulting sCode to "google",
     * regionCode to "NA" and all other keys to "". If the metaData bundle is null, no keys are
     * copied but initPackageSettings still runs. A NameNotFoundException from either package
     * lookup is caught and printed, which skips any remaining puts.
     */
    private fun getMetaDataValue(application: Application) {
        try {
            val applicationInfo =
                application.packageManager.getApplicationInfo(
                    application.packageName,
                    PackageManager.GET_META_DATA
                )
            val metaData = applicationInfo.metaData
            if (metaData != null) {
                // A manifest value that parses as a number is stored as a non-String, so getString
                // returns the default for it.
                val gameCode = metaData.getString("gameCode", "")
                put("gameCode", gameCode)
                val sCode = metaData.getString("sCode", "google")
                put("sCode", sCode)
                val regionCode = metaData.getString("regionCode", "NA")
                put("regionCode", regionCode)
                val sdkTag = metaData.getString("sdkTag", "")
                put("sdkTag", sdkTag)
                val facebookAppId = metaData.getString("facebookAppId", "")
                put("facebookAppId", facebookAppId)

                val adjustAppToken = metaData.getString("adjustAppToken", "")
                put("adjustAppToken", adjustAppToken)
                val adjustDefaultTracker = metaData.getString("adjustDefaultTracker", "")
                put("adjustDefaultTracker", adjustDefaultTracker)

                val tdAppId = metaData.getString("tdAppId", "")
                put("tdAppId", tdAppId)
                val tdServerUrl = metaData.getString("tdServerUrl", "")
                put("tdServerUrl", tdServerUrl)

                val dmaAppId = metaData.getString("dmaAppId", "")
                put("dmaAppId", dmaAppId)
                val dmaDomain = metaData.getString("dmaDomain", "")
                put("dmaDomain", dmaDomain)
                val sobotAppKey = metaData.getString("sobotAppKey", "")
                put("sobotAppKey", sobotAppKey)
                val sobotHost = metaData.getString("sobotHost", "")
                put("sobotHost", sobotHost)
                val maxSdkKey = metaData.getString("maxSdkKey", "")
                put("maxSdkKey", maxSdkKey)
                val lineChannelId = metaData.getString("lineChannelId", "")
                put("lineChannelId", lineChannelId)
                val hhGameToken = metaData.getString("hhGameToken", "")
                put("hhGameToken", hhGameToken)
                val admobRewardedUnitIds = metaData.getString("admobRewardedUnitIds", "")
                put("admobRewardedUnitIds", admobRewardedUnitIds)
                // Always stored as an empty string and never read from meta-data.
                put("sfCode", "")

                val kakaoAppKey = metaData.getString("kakaoAppKey", "")
                put("kakaoAppKey", kakaoAppKey)

                val mqttRegion = metaData.getString("mqttRegion", "")
                put("mqttRegion", mqttRegion)
                val mqttEndpoint = metaData.getString("mqttEndpoint", "")
                put("mqttEndpoint", mqttEndpoint)

                val developerMode = metaData.getString("developerMode", "")
                // Any other value leaves isPrintLog unchanged; it is never reset to false here.
                if (developerMode == "develop") isPrintLog = true
                put("developerMode", developerMode)

                val developerEnvironment = metaData.getString("developerEnvironment", "")
                put("developerEnvironment", developerEnvironment)
                // The SDK backend's base URL, which RestApi puts before each path.
                val serverUrl = metaData.getString("serverUrl", "")
                put("serverUrl", serverUrl)
                val hhGamesServerUrl = metaData.getString("hhGamesServerUrl", "")
                put("hhGamesServerUrl", hhGamesServerUrl)
            }


            initPackageSettings(application)


        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
    }

    /**
     * Logs an event carrying both arguments, then rebuilds ThirdPartyTokens and RemoteGameConfig
     * from the stored JSON. A missing or empty string gives null. From the config it derives one
     * mediation weight per network, then initializes each network independently, so a failure in
     * Admob does not stop AppLovin MAX.
     */
    fun initAd(
        from: String = "",
        hasFinishDMA: String = ""
    ) {
        AdapterUtil.sdkCore?.trackingKit?.logEvent("sdkApplicationErr", mapOf("has_finish_dma" to hasFinishDMA, "from" to from))
        val storage = localStorageInstance
        // If storage is null or the key is missing, thirdPartyTokens is null, and that null is
        // passed on to both init calls.
        val thirdPartyTokens = storage?.get("third-party-tokens")?.run {
            printLog("Third Party Tokens JSON: $this")
            if (this.isNotEmpty()) ThirdPartyTokens(this)
            else null
        }

        val remoteGameConfig = localStorageInstance?.let {
            it.get("remoteGameConfig")?.run {
                printLog("Remote Game Config JSON: $this")
                if (this.isNotEmpty()) RemoteGameConfig(this)
                else null
            }
        }
        val adMediationRandom = remoteGameConfig?.adMediationRandom
        // The pair is ordered AppLovin MAX first and Admob second. Without a remote config or its
        // adMediationRandom, both weights default to 1.
        val (adMediationWeightAppLovinMax, adMediationWeightAdmob) = adMediationRandom?.let {
            Pair(it.getWeight(AdMediation.APPLOVIN_MAX), it.getWeight(AdMediation.ADMOB))
        } ?: Pair(1, 1)
        printLog("Ad Mediation Weights - Admob: $adMediationWeightAdmob, AppLovinMax: $adMediationWeightAppLovinMax")

        // === Admob Init ===
        var time = SystemClock.elapsedRealtime()
        try {
            // A missing module throws ClassNotFoundException, which is caught and logged.
            // get(null) reads the static INSTANCE field that a Kotlin object exposes.
            val clazz = Class.forName("com.ralledor.sdk.ads.admob.Admob")
            val instance = clazz.getDeclaredField("INSTANCE").get(null)
            // Boolean::class.java and Int::class.java are the primitive boolean and int types. The
            // target init must therefore declare non-null Boolean and Int parameters, or getMethod
            // throws NoSuchMethodException.
            val method = clazz.getMethod(
                "init",
                Application::class.java,
                Boolean::class.java,
                Int::class.java,
                ThirdPartyTokens::class.java
            )
            // An exception thrown inside init arrives wrapped in InvocationTargetException, whose
            // message is usually null, so the log may show "null".
            method.invoke(
                instance,
                application,
                isPrintLog,
                adMediationWeightAdmob,
                thirdPartyTokens
            )
        } catch (e: Exception) {
            printLog("Admob init failed or not available: ${e.message}")
        }
        printLog("Admob init code spend time: ${SystemClock.elapsedRealtime() - time} ms")

        // === AppLovin MAX Init ===
        time = SystemClock.elapsedRealtime()
        // Same reflective pattern and signature as the Admob block, using the AppLovin MAX weight.
        try {
            val clazz = Class.forName("com.ralledor.sdk.ads.max.AppLovinMax")
            val instance = clazz.getDeclaredField("INSTANCE").get(null)
            val method = clazz.getMethod(
                "init",
                Application::class.java,
                Boolean::class.java,
                Int::class.java,
                ThirdPartyTokens::class.java
            )
            method.invoke(
                instance,
                application,
                isPrintLog,
                adMediationWeightAppLovinMax,
                thirdPartyTokens
            )
        } catch (e: Exception) {
            printLog("AppLovinMax init failed or not available: ${e.message}")
        }
        printLog("AppLovinMax init code spend time: ${SystemClock.elapsedRealtime() - time} ms")
    }

    /**
     * First loads MMKV's native library the default way. On UnsatisfiedLinkError it reports to
     * crash logging and retries, loading the library through ReLinker. If the retry also fails,
     * mmkvDefault stays null. localStorageInstance is created whether or not MMKV started.
     */
    private fun initMMKV(application: Application) {
        try {
            try {
                MMKV.initialize(application)
                mmkvDefault = MMKV.defaultMMKV()
            } catch (e: UnsatisfiedLinkError) {
                val errMessage = e.message
                if (errMessage != null) FirebaseSdkManager.logCrash("MMKV initialize failed. Sdk Report Error0: $errMessage")
                e.printStackTrace()
                try {
                    // The lambda is MMKV's library-loader callback, so ReLinker receives each
                    // native library name MMKV requests.
                    MMKV.initialize(application) { libName ->
                        ReLinker.loadLibrary(
                            application,
                            libName
                        )
                    }
                    mmkvDefault = MMKV.defaultMMKV()
                } catch (e: UnsatisfiedLinkError) {
                    e.printStackTrace()
                    val errMessage = e.message
                    if (errMessage != null) FirebaseSdkManager.logCrash("MMKV initialize failed. Sdk Report Error1: $errMessage")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        localStorageInstance = PersistentMutableKVStorage()

    }

    /**
     * The suppression covers the pre-33 getPackageInfo(String, int) overload and versionCode.
     */
    @Suppress("DEPRECATION")
    private fun initPackageSettings(application: Application) {
        val pm = application.packageManager
        // API 33 and above must use the PackageInfoFlags overload; older levels take an int flag.
        val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.getPackageInfo(
                application.packageName,
                PackageManager.PackageInfoFlags.of(PackageManager.GET_META_DATA.toLong())
            )
        } else {
            pm.getPackageInfo(
                application.packageName,
                PackageManager.GET_META_DATA
            )
        }

        val packageName = application.packageName
        // 应用版本号字符串
        val buildVersionString = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // longVersionCode puts versionCodeMajor in the high 32 bits. With major 0 and
            // versionCode 42 it gives "42".
            packageInfo.longVersionCode.toString()
        } else {
            packageInfo.versionCode.toString()
        }

        put("manufacturer", Build.BRAND)
        put("sdkVersion", Constant.SDK_VERSION)
        put("packageName", packageName)
        put("clientVersion", packageInfo.versionName ?: "unknown")
        put("clientBuildVersion", buildVersionString)
        put("deviceId", DeviceInfoUtil.getDeviceId())

        put("os", "android")

        put("osVersion", Build.VERSION.RELEASE)
        // idfa, idfv and jailBreak have no Android value here and are stored as empty strings.
        put("idfa", "")
        put("idfv", "")
        put("deviceModel", Build.MODEL)
        put("deviceBrand", Build.BRAND)
        put("jailBreak", "")
    }

    /**
     * When sdkCore exists, every message goes to mdebug whatever isPrintLog says. Otherwise the
     * message is printed only when isPrintLog is true.
     */
    private fun printLog(log: String) {
        if (AdapterUtil.sdkCore != null) {
            mdebug("${TAG} -> $log")
            return

        }
        if (isPrintLog) {
            println("${TAG} -> $log")
        }
    }

    /**
     * Compares the current process name with the package name. API 28 and above use
     * Application.getProcessName. Older versions look up the current pid in runningAppProcesses,
     * and a null list or no match gives false. Any Throwable also yields false, so onCreate skips
     * all setup.
     */
    fun isMainProcessSafe(app: Application): Boolean {
        return try {
            val mainName = app.packageName
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                Application.getProcessName() == mainName
            } else {
                val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                val currentPid = Process.myPid()
                val name = am.runningAppProcesses
                    ?.firstOrNull { it.pid == currentPid }
                    ?.processName
                name == mainName
            }
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * Storage is created before the observers are added, so the first onStart can read
     * localStorageInstance. The process observer and the activity callbacks are registered on
     * every call that passes the process check.
     */
    fun onCreate(application: Application) {
        // 仅在主进程中初始化
        if (!isMainProcessSafe(application)) {
            println("Not in main process, return.")
            return
        }
        NovaApplication.application = application

        initMMKV(application)
        getMetaDataValue(application)

        // ProcessLifecycleOwner reports process-wide start and stop events, not per-activity ones.
        // Only onStart and onStop add behavior; the other overrides just call super.
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onCreate(owner: LifecycleOwner) {
                super.onCreate(owner)
            }

            override fun onDestroy(owner: LifecycleOwner) {
                super.onDestroy(owner)
            }

            override fun onPause(owner: LifecycleOwner) {
                super.onPause(owner)
            }

            override fun onResume(owner: LifecycleOwner) {
                super.onResume(owner)
            }

            override fun onStart(owner: LifecycleOwner) {
                printLog("ProcessLifecycleOwner -> onStart")
                isEnterBack = false
                // 将 initAd 放到首次进入前台之后，传递参数
                AppForegroundTracker.markForegroundIfFirstTime {
                    printLog("Init Ads on first foreground")
                    // A null storage or missing key becomes "", which skips initAd.
                    val hasShowDMA = localStorageInstance?.get("current_device_is_show_dma_6.6") ?: ""
                    if (hasShowDMA.isNotEmpty()) {
                        initAd(
                            from = "sdk",
                            hasFinishDMA =hasShowDMA
                        )
                    }
                }
                // Runs on every process start, after the first-foreground check.
                AdapterUtil.sdkCore?.onBecomeActive()
            }

            override fun onStop(owner: LifecycleOwner) {
                printLog("ProcessLifecycleOwner -> onStop")
                isEnterBack = true
                AdapterUtil.sdkCore?.onEnterBack()
            }
        })
        application.registerActivityLifecycleCallbacks(object :
            Application.ActivityLifecycleCallbacks {
            // Computed once, when this callbacks object is created, and reused for every activity.
            val launcherActivityName: String? = getLauncherActivityName(application)
            override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
                printLog(" Activity -> onActivityCreated -> " + activity.localClassName)

                // While isInitCurrentActivity is false, each created activity becomes current. The
                // billing proxy activity is excluded, so it never becomes current.
                if (!AdapterUtil.isInitCurrentActivity && !activity.localClassName.contains("com.android.billingclient.api.ProxyBillingActivity")) {
                    AdapterUtil.currentActivity = activity
                    printLog(" Activity -> onActivityCreated " + activity.localClassName)
                }
                // Compares against the fully qualified runtime class name, unlike the
                // localClassName checks above.
                if (activity.javaClass.name.startsWith("com.ralledor.sdk.")) {
                    activityList.add(WeakReference(activity))
                }

                // 如果有启动 Activity 的名字，且当前 activity 是启动 Activity
                if (launcherActivityName != null && activity::class.java.name == launcherActivityName) {
                    printLog(" Activity -> onActivityCreated -> " + launcherActivityName + " -> " + activity.localClassName + " is launcher activity.")
                } else {
                    printLog(" Activity -> onActivityCreated -> " + launcherActivityName + " -> " + activity.localClassName + " is not launcher activity.")
                }

            }

            override fun onActivityStarted(activity: Activity) {
                printLog("Activity -> onActivityStarted -> " + activity.localClassName + " -》" + activity.requestedOrientation)
                // On the first start, -1 is first moved to 0, so the increment gives 1.
                if (foregroundCount == -1) {
                    foregroundCount = 0
                }
                foregroundCount++
            }

            override fun onActivityResumed(activity: Activity) {
                // Every resumed activity except the billing proxy replaces the current one, so the
                // most recently resumed activity wins.
                if (!activity.localClassName.contains("com.android.billingclient.api.ProxyBillingActivity")) {
                    AdapterUtil.currentActivity = activity
                    printLog("Activity -> onActivityResumed " + activity.localClassName)
                }
            }

            override fun onActivityPaused(activity: Activity) {
                printLog("Activity -> onActivityPaused -> " + activity.localClassName)
            }

            override fun onActivityStopped(activity: Activity) {
                printLog("Activity -> onActivityStopped -> " + activity.localClassName)
                // No lower bound is applied here.
                foregroundCount--
            }

            override fun onActivityDestroyed(activity: Activity) {
                printLog("Activity -> onActivityDestroyed -> " + activity.localClassName)
            }

            override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {

            }
        })
    }
}
