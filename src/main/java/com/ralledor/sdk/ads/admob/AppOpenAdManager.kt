/*
 * Loads and shows AdMob app-open ads for a generic base ad manager, which receives a 15-second
 * load timeout and a configurable time-to-live. This class supplies the ad-specific hooks for
 * loading, showing, binding callbacks and cleaning up. loadOnce turns the SDK's callback-based
 * load into a suspend call that yields the ad or null. showAd stores the caller's callback in
 * pendingShowCallback, and the FullScreenContentCallback installed by attachCallbacks invokes and
 * clears it when the SDK reports that the ad was shown or failed to show. attachCallbacks must
 * therefore run on an ad before showAd, or the show callback never fires; clearAdInternal drops
 * the pending callback and unbinds both listeners.
 */
package com.ralledor.sdk.ads.admob

import android.app.Activity
import android.app.Application
import android.os.SystemClock
import android.util.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.appopen.AppOpenAd
import com.ralledor.core.entities.AdErrorType
import com.ralledor.core.entities.AdMediation
import com.ralledor.core.entities.AdParams
import com.ralledor.core.entities.AdType
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.math.max
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * AppOpenAdManager
 *
 * 封装应用开屏广告（App Open）的加载、展示与回调绑定。
 * 继承 [BaseAdManager]。
 *
 * @param application Application 上下文
 * @param unitId Google AdMob 开屏广告单元 ID
 * @param adTtlMs 广告缓存有效期，默认 4 小时
 */
class AppOpenAdManager(
    application: Application,
    unitId: String,
    adTtlMs: Long = 4 * 60 * 60 * 1000L,
) : BaseAdManager<AppOpenAd>(
    application = application,
    mediation = AdMediation.ADMOB,
    adType = AdType.APPOPEN,
    unitId = unitId,
    loadTimeoutMs = 15_000L,
    adTtlMs = adTtlMs,
) {

    override val logTag = "AppOpenAdManager"

    /** 当前正在展示的广告引用 */
    private var currentShowingAd: AppOpenAd? = null

    /**
     * 待展示完成回调，仅限 showAd 流程使用。
     * FullScreenContentCallback.onAdShowedFullScreenContent 时派发 (true, NoError, ...)；
     * onAdFailedToShowFullScreenContent 时派发 (false, MediationError, ...)。
     */
    private var pendingShowCallback: ((result: Boolean, err: AdErrorType, errorMsg: String) -> Unit)? = null

    // ─────────────────────────────────────────────────────────────
    // loadOnce —— 单次加载
    // ─────────────────────────────────────────────────────────────

    override suspend fun loadOnce(attempt: Int): AppOpenAd? =
        suspendCancellableCoroutine { cont ->
            val resumed = AtomicBoolean(false)
            // Elapsed realtime is used instead of the wall clock, so clock changes during the load
            // don't distort the measured duration.
            val loadStartElapsedMs = SystemClock.elapsedRealtime()
            // Snapshot of the base class's accumulated background time; only the growth after this
            // point is subtracted from the load duration.
            val backgroundAtStartMs = backgroundDurationMs

            try {
                val request = AdRequest.Builder().build()
                AppOpenAd.load(
                    application,
                    unitId,
                    request,
                    object : AppOpenAd.AppOpenAdLoadCallback() {
                        override fun onAdLoaded(ad: AppOpenAd) {
                            // The first of load success, load failure, a thrown exception or
                            // cancellation sets this flag; every later signal returns here, so the
                            // continuation is resumed at most once.
                            if (resumed.getAndSet(true)) return
                            if (cont.isActive) {
                                // The continuation is resumed before the success hook runs, so the
                                // caller gets the ad even if the hook throws; runCatching swallows
                                // that exception.
                                cont.resume(ad)

                                // For example, 5000 ms elapsed while background time grew by 2000
                                // ms gives (5000 - 2000) / 1000 = 3.0 seconds; max clamps a
                                // negative result to 0.0.
                                runCatching {
                                    // 加载耗时（秒），扣除期间处于后台的时长
                                    val duration = max(
                                        0.0,
                                        (SystemClock.elapsedRealtime() - loadStartElapsedMs - (backgroundDurationMs - backgroundAtStartMs)) / 1000.0
                                    )
                                    // Passes the adapter's ad source name, or an empty string when
                                    // the response reports none, along with the attempt number and
                                    // duration.
                                    onLoadSuccess?.invoke(
                                        ad.responseInfo.loadedAdapterResponseInfo?.adSourceName ?: "",
                                        attempt,
                                        duration
                                    )
                                }
                            }
                        }

                        override fun onAdFailedToLoad(error: LoadAdError) {
                            if (resumed.getAndSet(true)) return
                            // Null tells the suspend caller that this attempt failed; the SDK's
                            // error code and message go to onLoadFailed.
                            if (cont.isActive) cont.resume(null)
                            runCatching {
                                onLoadFailed?.invoke(attempt, error.code, error.message)
                            }
                        }
                    }
                )
            } catch (e: Throwable) {
                // Covers an exception thrown synchronously by the load call; it is reported with
                // code -1, but only if no SDK callback has already claimed the flag.
                if (!resumed.getAndSet(true)) {
                    if (cont.isActive) cont.resume(null)
                    runCatching {
                        onLoadFailed?.invoke(attempt, -1, e.message)
                    }
                }
            }

            // On cancellation the flag is set, so a late SDK callback skips both the resume and
            // the load hooks.
            cont.invokeOnCancellation { resumed.set(true) }
        }

    // ─────────────────────────────────────────────────────────────
    // show() 展示广告
    // ─────────────────────────────────────────────────────────────

    /**
     * 展示 App Open 广告，失败时通过 callback 返回错误。
     *
     * @param activity 展示载体 Activity
     * @param callback ((result, adErrorType, error) ->) 展示结果回调：
     *   - true  / AdErrorType.NoError → [FullScreenContentCallback.onAdShowedFullScreenContent]（已成功展示）
     *   - false / AdErrorType.MediationError → [FullScreenContentCallback.onAdFailedToShowFullScreenContent]（展示失败）
     */
    override fun showAd(
        activity: Activity,
        ad: AppOpenAd,
        adParams: AdParams,
        customerData: String,
        callback: ((result: Boolean, adErrorType: AdErrorType, error: String) -> Unit)
    ) {
        currentShowingAd = ad

        if(ad == null) {
            logd( "showAd failed: ad not loaded")
            callback(false, AdErrorType.ADNotReady, "Ad not loaded")
            return
        }

        // Stored before show so the full-screen callback can find it; that callback clears it
        // after dispatching, so it fires only once per showAd.
        pendingShowCallback = callback

        try {
            // 预先记录广告网络信息
            eventInfo?.let {
                // Records the ad source before showing, so the event info carries a network name
                // even if no impression is reported.
                it.adNetworkName = ad.responseInfo.loadedAdapterResponseInfo?.adSourceName ?: ""
                it.adNetworkPlacement = ""
            }

            // currentShowingAd was set to this same ad above, so this shows the ad that was passed
            // in.
            currentShowingAd?.show(activity)
        } catch (e: Throwable) {
            // Clearing the callback here stops a later SDK callback from invoking the caller a
            // second time after the error has already been reported.
            pendingShowCallback = null
            Log.e(logTag, "showAd exception: ${e.message}")
            callback(false, AdErrorType.InternalError, e.message ?: "Unknown error")
        }
    }

    // ─────────────────────────────────────────────────────────────
    // 广告回调绑定 —— 将 Google SDK 回调路由到基类挂槽
    // ─────────────────────────────────────────────────────────────

    /**
     * 给广告对象绑定 FullScreenContentCallback 和 PaidEventListener。
     *
     * pendingShowCallback 非空时，由 FullScreenContentCallback 派发 showAd callback。
     */
    override fun attachCallbacks(ad: AppOpenAd) {
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() {
                // The base hook runs first and its failures are swallowed; the pending show
                // callback then reports success and is cleared.
                runCatching { onDisplayed?.invoke() }
                // ── showAd 路径：触发 showAd callback，结果为 true（已真正展示）
                pendingShowCallback?.invoke(true, AdErrorType.NoError, "App open ad is displayed")
                pendingShowCallback = null
            }

            override fun onAdDismissedFullScreenContent() {
                runCatching { onAdClosed?.invoke() }
            }

            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                // The base hook gets the raw AdError, while the pending caller receives false with
                // MediationError and the SDK's message.
                runCatching { onDisplayFailed?.invoke(error) }
                // ── showAd 路径：触发 showAd callback，结果为 false（展示失败）
                pendingShowCallback?.invoke(false, AdErrorType.MediationError, error.message)
                pendingShowCallback = null
            }

            override fun onAdClicked() {
                runCatching { onAdClicked?.invoke() }
            }

            override fun onAdImpression() {
                // 补充广告网络信息
                eventInfo?.let {
                    // Re-reads the adapter info at impression time and overwrites the network name
                    // that showAd recorded.
                    val info = ad.responseInfo.loadedAdapterResponseInfo
                    it.adNetworkName = info?.adSourceName ?: ""
                    it.adNetworkPlacement = ""
                }
                runCatching { onAdImpression?.invoke() }
            }
        }

        // PaidEventListener —— 触发广告收益回调
        ad.onPaidEventListener = OnPaidEventListener { adValue ->
            runCatching { onAdRevenuePaid?.invoke(adValue) }
        }
    }

    // ─────────────────────────────────────────────────────────────
    // 父类生命周期钩子
    // ─────────────────────────────────────────────────────────────

    /**
     * 广告对象清理钩子。
     * 解绑回调引用。
     */
    override fun clearAdInternal(ad: AppOpenAd?) {
        // Cleared even when ad is null, so a callback left over from an earlier showAd cannot fire
        // for a later ad.
        pendingShowCallback = null
        runCatching {
            // Removing both listeners stops the SDK from routing further events from this ad to
            // the manager's hooks.
            ad?.fullScreenContentCallback = null
            ad?.onPaidEventListener = null
        }
    }

    // ─────────────────────────────────────────────────────────────
    // 公开快捷方法
    // ─────────────────────────────────────────────────────────────

    /** 触发即时加载 */
    fun reload() = ensureLoaded()

    /** 关闭管理器 */
    override fun shutdown() {
        // Adds no teardown of its own; all shutdown work is done by the base class.
        super.shutdown()
    }
}
