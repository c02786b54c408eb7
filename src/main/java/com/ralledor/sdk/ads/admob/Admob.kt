/*
 * Sets up the Google Mobile Ads SDK once per process and keeps one rewarded manager and one
 * app-open manager per ad unit ID, in two concurrent maps keyed by unit ID. init stores the
 * application and reads the app ID from manifest metadata. It then runs an IO coroutine that
 * configures test devices, starts MobileAds, fills the maps through initAdUtils, sets
 * isInitialized and triggers preloading. check adds managers for unit IDs the SDK core reports,
 * and showAd routes a request by ad type to the matching manager, turning its callback into a
 * promise.
 */
package com.ralledor.sdk.ads.admob

import android.app.Application
import android.content.pm.PackageItemInfo
import android.content.pm.PackageManager
import android.os.SystemClock
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.ralledor.core.entities.AdErrorType
import com.ralledor.core.entities.AdMediation
import com.ralledor.core.entities.AdParams
import com.ralledor.core.entities.AdResult
import com.ralledor.core.entities.AdType
import com.ralledor.core.entities.ThirdPartyTokens
import com.ralledor.core.reasons.AdErrorReason
import com.ralledor.core.utils.Promise
import com.ralledor.core.utils.PromiseInterface
import com.ralledor.core.utils.PromiseState
import com.ralledor.sdk.ads.MediationUtils
import com.ralledor.sdk.common.bridge.AdapterUtil
import com.ralledor.sdk.common.core.reflection.ClazzUtil
import com.ralledor.sdk.common.core.runtime.ActivityUtil
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.absoluteValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 处理 Admob 广告逻辑的类
 */
object Admob : MediationUtils(AdMediation.ADMOB) {

    /**
     * 默认测试设备 ID
     */
    const val TEST_DEVICE_HASHED_ID = ""

    /**
     * Set only inside the init coroutine, after the managers are created; showAd rejects, check
     * returns and both preload methods wait while it is false.
     */
    val isInitialized = AtomicBoolean(false)

    /**
     * 性能监控埋点：记录 SDK 初始化开始的真机启动时间
     */
    var initStartTime = 0L

    /**
     * 存储 RewardedAdManager 实例的映射表，键为 adUnitId
     */
    var rewardedManager: MutableMap<String, RewardedAdManager> = ConcurrentHashMap()

    /**
     * 内部管理 App Open 广告加载的工具实例的映射表
     */
    var appOpenManager: MutableMap<String, AppOpenAdManager> = ConcurrentHashMap()

    /**
     * 初始化 Admob 所需资源
     *
     * @param application 应用程序对象实例
     * @param isDebug     是否处于调试模式
     * @param weight      Admob 权重
     * @param token       第三方平台令牌
     *
     * @return 无返回值，该方法主要用于初始化操作
     */
    @Throws(PackageManager.NameNotFoundException::class)
    fun init(application: Application, isDebug: Boolean = false, weight: Int, token: ThirdPartyTokens? = null) {
        // 设置调试模式和应用程序对象
        this.isDebug = isDebug
        // These are stored before the already-initialized check, so a repeated init call still
        // refreshes the debug flag and the application used by check and by managers created
        // later.
        this.application = application

        // A second call does not restart the SDK; it only lets check add managers for unit IDs
        // that have appeared since the first run.
        if (isInitialized.get()) {
            printLog("Admob is already initialized.")
            check()
            return
        }

        // Only a weight of exactly 0 skips setup; a negative weight such as -3 has absolute value
        // 3 and proceeds like a positive one.
        if (weight.absoluteValue < 1) {
            // 权重绝对值小于1（即为0）时不进行初始化
            printLog("Admob weight is 0, skip initialization.")
            return
        }

        // If the Google Mobile Ads classes are absent at runtime, nothing is initialized and
        // isInitialized stays false.
        if (!ClazzUtil.checkClazz("com.google.android.gms.ads.MobileAds")) {
            printLog("Google Mobile Ads SDK is not found.")
            return
        }

        // 记录初始化 SDK 的起始时间
        initStartTime = SystemClock.elapsedRealtime()

        // 获取应用程序信息及其元数据信息
        val appInfo = application.packageManager.getApplicationInfo(
            application.packageName, PackageManager.GET_META_DATA
        )
        // When the manifest carries no metadata, the method ends without starting the coroutine,
        // so the flag stays false and showAd keeps rejecting.
        val bundle = appInfo.metaData
        if (bundle != null) {
            // 获取 Admob 的 APP_ID
            val appId = bundle.getString("com.google.android.gms.ads.APPLICATION_ID", "")
            // An empty or absent app ID also ends setup here, before any SDK call, with the same
            // effect on the flag.
            if (appId.isEmpty()) {
                printLog("[WARN] Admob APP_ID is empty.")
                return
            }

            // 在后台线程初始化
            CoroutineScope(Dispatchers.IO).launch {
                // 调试模式下配置请求参数，设置测试设备 ID
                if (isDebug) {
                    // The request configuration is applied before initialize and before the
                    // preloads at the end of this coroutine.
                    val config =
                        RequestConfiguration.Builder().setTestDeviceIds(listOf(TEST_DEVICE_HASHED_ID)).build()
                    MobileAds.setRequestConfiguration(config)
                }

                // 初始化 Google Mobile Ads SDK
                MobileAds.initialize(application) { status ->
                    val sdkVersion = MobileAds.getVersion()
                    // 计算真实耗时
                    val spendTime = SystemClock.elapsedRealtime() - initStartTime
                    // initStartTime is taken before the coroutine is launched, so this figure
                    // includes the wait for the IO dispatcher as well as SDK startup.
                    printLog("Google Mobile Ads SDK Version: $sdkVersion, Admob init real spend time ${spendTime}ms")

                    if (isDebug) {
                        // 遍历适配器状态信息并打印日志
                        status.adapterStatusMap.forEach { (adapter, adapterStatus) ->
                            printLog("Adapter Name: $adapter, Status: ${adapterStatus.initializationState.name}, " + "Description: ${adapterStatus.description}, Latency: ${adapterStatus.latency}")
                        }
                    }
                }

                // 有令牌时初始化开屏广告广告单元 ID 并创建 AppOpenAdManager 实例
                if (token != null) {
                    // App-open unit IDs are fetched only when a token was passed, so without one
                    // this step adds no app-open managers.
                    initAdUtils(appInfo, token, AdType.APPOPEN, "admobAppOpenUnitIds")
                }

                // 初始化激励广告广告单元 ID 并创建 RewardedAdManager 实例
                initAdUtils(appInfo, token, AdType.REWARDED, "admobRewardedUnitIds")

                // 标记为已初始化
                isInitialized.set(true)

                // 打印初始化完成总耗时
                val totalTime = SystemClock.elapsedRealtime() - initStartTime
                // This is measured when initialize has returned and both maps are filled; the flag
                // above is set at that point, without waiting for the completion listener.
                printLog("Google Mobile Ads SDK init finish spend time ${totalTime}ms")

                // 预加载广告
                preLoadAppOpenAd()
                // Both preloads run with the flag already true, so they take their direct branch
                // on this IO coroutine instead of polling.
                preLoadRewardedAd()
            }
        }
    }

    fun preLoadAppOpenAd() {
        // checkAppOpenIsPreload decides whether app-open ads are preloaded at all; when it returns
        // false nothing is scheduled.
        if (!checkAppOpenIsPreload()) return

        printLog("$TAG -> Attempting to preload App Open Ad...")
        // The task reads appOpenManager when it runs, not when it is built, so managers added by
        // check in the meantime are also asked to load.
        val preloadTask = {
            printLog("Preloading App Open Ad now... -> ${appOpenManager.keys}")
            appOpenManager.forEach { (_, utils) -> utils.ensureLoaded() }
        }

        if (!isInitialized.get()) {
            // When called before setup finishes, a Main-thread coroutine checks the flag every 50
            // ms and runs the task once the flag turns true.
            CoroutineScope(Dispatchers.Main).launch {
                while (!isInitialized.get()) {
                    delay(50) // 轮询等待初始化完成
                }
                // 执行预加载任务
                preloadTask.invoke()
            }
        } else {
            // 已经初始化完成，直接执行预加载任务
            preloadTask.invoke()
        }
    }

    fun preLoadRewardedAd() {
        printLog("$TAG -> Attempting to preload Rewarded Ad...")

        // Unlike the app-open path there is no preload gate here, so every rewarded manager in the
        // map is asked to load whenever the task runs.
        val preloadTask = {
            rewardedManager.forEach { (adUnitId, utils) ->
                printLog(" Preloading Rewarded Ad for unit ID: $adUnitId -> hashCode:${utils.hashCode()}")
                utils.ensureLoaded()
            }
        }

        if (!isInitialized.get()) {
            // Here the flag is checked every 2000 ms, so a call made before setup may start
            // loading up to two seconds after the flag turns true.
            CoroutineScope(Dispatchers.Main).launch {
                while (!isInitialized.get()) {
                    delay(2000) // 轮询等待初始化完成
                }
                preloadTask.invoke()
            }
        } else {
            preloadTask.invoke()
        }
    }

    /**
     * 初始化广告工具
     *
     * @param applicationInfo 应用程序基本信息接口
     * @param token           第三方配置令牌对象
     * @param adType          广告类型枚举值
     * @param unitIdKey       获取广告单元 ID 的键
     */
    private fun initAdUtils(
        applicationInfo: PackageItemInfo,
        token: ThirdPartyTokens?,
        adType: AdType,
        unitIdKey: String,
    ) {
        // 遍历所有广告单元 ID
        fetchUnitIds(applicationInfo, token, adType, unitIdKey).forEach { adUnitId ->
            printLog(" Ad Unit ID: $adUnitId")

            // Empty IDs in the fetched list are logged but get no manager.
            if (adUnitId.isNotEmpty()) {
                // Only REWARDED and APPOPEN have managers; init calls this with those two types
                // only.
                when (adType) {
                    AdType.REWARDED -> {
                        // The factory lambda builds a manager for this unit ID from the stored
                        // application; the map is keyed by unit ID, so each ID holds at most one
                        // entry.
                        rewardedManager.getOrCreateSafe(adUnitId) {
                            RewardedAdManager(application!!, adUnitId)
                        }
                    }

                    AdType.APPOPEN -> {
                        appOpenManager.getOrCreateSafe(adUnitId) {
                            AppOpenAdManager(application!!, adUnitId)
                        }
                    }

                    else -> printLog("Ad type $adType is not supported for App Open Utils initialization.")
                }
            }
        }
    }

    /**
     * 检查应用程序是否已初始化，并初始化有关联的工具类实例
     *
     * 此方法主要用于确保在应用启动过程中，与广告相关的组件被正确初始化。它会根据不同的广告类型（奖励型和应用打开型），从SDK核心获取所有相关的广告单元ID，
     * 并为每个ID创建或获取相应的广告工具类实例。
     *
     * @return 无返回值，但执行过程中会设置和记录广告工具类的初始化状态
     */
    fun check() {
        // Prints the AtomicBoolean itself, whose toString shows its current value.
        printLog("$TAG -> check() -> isInitialized: $isInitialized")
        val isInit = isInitialized.get()
        val app = application
        // Nothing is added before setup completes or when no application is stored, since new
        // managers need both.
        if (!isInit || app == null) {
            return
        }
        // When sdkCore is null no rewarded IDs are checked; otherwise each non-empty ID that is
        // not yet a key gets a new manager, and existing managers are left as they are.
        AdapterUtil.sdkCore?.getAllAdUnitIds(AdType.REWARDED, AdMediation.ADMOB)?.forEach { adUnitId ->
            printLog("$TAG -> check() -> check ${AdType.REWARDED} adUnitId: $adUnitId")

            if (adUnitId.isNotEmpty()) {
                if (!rewardedManager.contains(adUnitId)) {
                    rewardedManager[adUnitId] = RewardedAdManager(application!!, adUnitId)
                    printLog("$TAG -> check() -> AdmobRewardedUtils for unit ID $adUnitId initialized.")
                }
            }
        }
        // The same step for app-open IDs does not depend on whether init received a token, so
        // app-open managers can be added here even when init skipped them.
        AdapterUtil.sdkCore?.getAllAdUnitIds(AdType.APPOPEN, AdMediation.ADMOB)?.forEach { adUnitId ->
            printLog("$TAG -> check() -> check ${AdType.APPOPEN} adUnitId: $adUnitId")

            if (adUnitId.isNotEmpty()) {
                if (!appOpenManager.contains(adUnitId)) {
                    appOpenManager[adUnitId] = AppOpenAdManager(application!!, adUnitId)
                    printLog("$TAG -> check() -> AdmobAppOpenUtils for unit ID $adUnitId initialized.")
                }
            }
        }
    }

    /**
     * 显示广告的方法，支持多种广告类型
     *
     * @param adParams     广告参数对象，包含广告类型和单位ID等信息
     * @param customerData 自定义数据字符串，用于广告展示时的上下文
     * @return PromiseInterface<AdResult> 返回Promise对象，包含广告展示结果
     */
    fun showAd(adParams: AdParams, customerData: String): PromiseInterface<AdResult> {
        // 检查调解是否已初始化
        if (!isInitialized.get()) {
            // An already rejected promise is returned, so callers receive this error through the
            // same promise interface as a failed show.
            return Promise.rejectedPromise(
                AdErrorReason(
                    "MediationNotInitialized", "Admob mediation is not initialized."
                )
            )
        }

        // 根据广告类型选择不同的Utils处理广告展示
        return when (adParams.type) {
            // 处理奖励视频广告
            AdType.REWARDED -> {
                // 获取或创建对应广告ID的RewardedAdManager实例
                val utils = rewardedManager.getOrCreateSafe(adParams.unitId) {
                    // An unknown unit ID gets a manager on demand. application is set here,
                    // because the flag is only set after init has called setApplication.
                    RewardedAdManager(application!!, adParams.unitId)
                }
                // 调用通用的广告展示方法
                showAdInternal(utils, adParams, customerData) { u, p, cData, callback ->
                    u.show(ActivityUtil.currentActivity, p, cData, callback)
                }
            }
            // 处理应用打开广告
            AdType.APPOPEN -> {
                // 获取或创建对应广告ID的AppOpenAdManager实例
                val utils = appOpenManager.getOrCreateSafe(adParams.unitId) {
                    // As with rewarded ads, an app-open unit ID not yet in the map gets a manager
                    // at show time.
                    AppOpenAdManager(application!!, adParams.unitId)
                }
                // 调用通用的广告展示方法
                showAdInternal(utils, adParams, customerData) { u, p, cData, callback ->
                    u.show(ActivityUtil.currentActivity, p, cData, callback)
                }
            }
            // 不支持的广告类型处理
            else -> Promise.rejectedPromise(
                AdErrorReason(
                    "DontSupportAdType", "Unsupported ad type ${adParams.type}"
                )
            )
        }
    }

    /**
     * 内部显示广告的通用方法
     *
     * @param manager 广告管理器，用于处理具体的广告展示逻辑
     * @param adParams 广告参数，包含广告配置信息
     * @param customerData 自定义数据，用于广告展示时的个性化配置
     * @param showFunc 实际执行广告展示的函数，接受管理器、广告参数、自定义数据和回调作为参数
     * @return 返回一个Promise接口，通过该接口可以获取广告展示的结果
     */
    private fun <T> showAdInternal(
        manager: T,
        adParams: AdParams,
        customerData: String,
        showFunc: (T, AdParams, String, (Boolean, AdErrorType, String?) -> Unit) -> Unit,
    ): PromiseInterface<AdResult> {
        // The promise is returned still pending and is settled later by the callback passed to
        // showFunc.
        val promise = Promise<AdResult>()

        // showFunc lets both manager types share this wrapper; each passes its own show call with
        // the current activity and this callback.
        showFunc(manager, adParams, customerData) { isSuccess, errCode, msg ->
            if (promise.state == PromiseState.PENDING) {
                // Only the first report settles the promise; later calls of the callback are
                // ignored because the state is no longer PENDING.
                if (isSuccess) {
                    promise.resolve(AdResult(adParams))
                } else {
                    // The name of the error type becomes the reason code, and a null message falls
                    // back to "Show ad failed".
                    promise.reject(AdErrorReason(errCode.name, msg ?: "Show ad failed"))
                }
            }
        }

        return promise
    }
}
