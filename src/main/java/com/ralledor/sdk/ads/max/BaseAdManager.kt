package com.ralledor.sdk.ads.max

import android.app.Activity
import android.app.Application
import android.content.ComponentCallbacks2
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAppOpenAd
import com.applovin.mediation.ads.MaxRewardedAd
import com.ralledor.core.entities.AdErrorType
import com.ralledor.core.entities.AdEventInfo
import com.ralledor.core.entities.AdMediation
import com.ralledor.core.entities.AdParams
import com.ralledor.core.entities.AdType
import com.ralledor.core.logging.mdebug
import com.ralledor.sdk.ads.AdTypeUtils
import com.ralledor.sdk.common.bridge.AdapterUtil
import com.ralledor.sdk.common.core.runtime.NovaApplication
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min
import kotlin.math.pow
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Base class for MAX ad managers: preloads, retries and shows a single cached ad.
 */
abstract class BaseAdManager<T : Any>(
    protected val application: Application,
    protected val mediation: AdMediation = AdMediation.APPLOVIN_MAX,
    protected val adType: AdType = AdType.REWARDED,
    private var unitId: String,
    private val initialRetryDelayMs: Long = 1000,
    private val maxRetryDelayMs: Long = 30_000,
    private val loadTimeoutMs: Long = 15_000 // timeout for a single loadOnce attempt
) : AdTypeUtils(), ComponentCallbacks2 {
    /**
     * This bounds how long show waits for a load in progress before reporting ADNotReady.
     */
    companion object {
        // Wait at most 2s for in-flight loading before showing
        const val SHOW_WAIT_TIMEOUT_MS = 2000L
    }

    // current loaded ad instance
    @Volatile
    protected var ad: T? = null

    /**
     * This is the total number of milliseconds the process has spent in the background since the
     * last resetBackgroundDuration.
     */
    @Volatile
    var backgroundDurationMs: Long = 0L
        private set

    @Volatile
    private var enterBackgroundAt: Long = 0L

    /**
     * This is written only under mutex, but show reads it without the lock.
     */
    private var loadJob: Deferred<T?>? = null

    protected open val logTag = javaClass.simpleName

    // main scope for ad operations
    protected val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // dedicated low-priority scope for onTrimMemory to avoid blocking ad ops
    private val trimScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)


    // guards ad, loadedAt and loadJob
    protected val mutex = Mutex()

    // preload lock riêng cho từng adapter
    private val preloadLock = AtomicBoolean(false)

    // load metadata: timestamp when the ad was assigned (elapsedRealtime)
    @Volatile
    protected var loadedAt: Long = -1L

    // hook to release an ad instance
    protected open fun clearAdInternal(ad: T?) {
        // default no-op; adapter may override to call destroy()
    }

    // abstract implementation: single load attempt for subclass
    protected abstract suspend fun loadOnce(attempt: Int): T?

    // abstract show: subclass implements actual ad-show API (non-blocking or suspending as needed)
    protected abstract fun showAd(
        activity: Activity,
        ad: T,
        adParams: AdParams,
        customerData: String,
        callback: (Boolean, AdErrorType, String) -> Unit
    )


    /**
     * The flag is true from the moment show takes an ad until showAd reports back, the display
     * fails, the ad closes, or internalShow throws.
     */
    private val isShowing = AtomicBoolean(false)

    protected fun isShowing(): AtomicBoolean {
        return isShowing;
    }

    // Callbacks
    var onLoadSuccess: (String, Int, Double) -> Unit = { adResourceName, attempt, loadingTime ->
        run {
            onAdLoaded(AdEventInfo(mediation, adType, unitId).apply { this.adNetworkName = adResourceName }, attempt, loadingTime)
        }
    }
    var onLoadFailed: (MaxError?, Int, Int, String) -> Unit = { maxError, attempt, adErrorCode, adErrorMessage ->
        run {
            onAdLoadFailed(
                AdEventInfo(mediation, adType, unitId),
                attempt,
                maxError?.code ?: adErrorCode,
                maxError?.message ?: adErrorMessage,
                mapOf(
                    "latency_millis" to (maxError?.requestLatencyMillis ?: -1L)
                )
            )
        }
    }

    var onDisplayFailed: (MaxAd, MaxError) -> Unit = { maxAd, maxError ->
        run {
            // Clears the flag so a display failure does not block later show calls.
            isShowing.set(false)
            eventInfo?.adNetworkName = maxAd.networkName ?: ""
            eventInfo?.adNetworkPlacement = maxAd.placement ?: ""
            eventInfo?.let { onAdDisplayFailed(it, maxError.code, maxError.message) }
        }
    }
    var onDisplayed: (MaxAd) -> Unit = { maxAd ->
        run {
            eventInfo?.adNetworkName = maxAd.networkName ?: ""
            eventInfo?.adNetworkPlacement = maxAd.placement ?: ""
            eventInfo?.let {
                onAdDisplayed(it)
                onAdImpression(it)
            }
        }
    }
    var onAdClosed: () -> Unit = {
        run {
            eventInfo?.let {
                onAdViewClosed(it)
            }
            isShowing.set(false)
            // The shown instance was already removed from the ad field when show took it, so a
            // fresh ad is requested here.
            ensureLoaded() // preload next ad
        }
    }
    var onAdClicked: () -> Unit = {
        run {
            eventInfo?.let {
                onAdClicked(it)
            }
        }
    }
    var onAdRewarded: (MaxAd, Int, String) -> Unit = { maxAd, amount, type ->
        run {
            eventInfo?.adNetworkName = maxAd.networkName ?: ""
            eventInfo?.adNetworkPlacement = maxAd.placement ?: ""
            eventInfo?.let {
                onAdRewarded(it, amount, type)
            }
        }
    }
    /**
     * Any throwable from revenue tracking is caught and logged so it cannot escape this callback.
     */
    var onAdRevenuePaid: (MaxAd) -> Unit = { maxAd ->
        try {
            eventInfo?.adNetworkName = maxAd.networkName ?: ""
            eventInfo?.adNetworkPlacement = maxAd.placement ?: ""
            val revenue = maxAd.revenue
            mdebug("${mediation.platform} -> onAdRevenuePaid -> $revenue -> ${maxAd.networkName}")
            val info = changeRevenue(maxAd.revenue)
            onAdRevenuePaid(
                info.toDouble(),
                "USD",
                mapOf(
                    "ad_precision_type" to maxAd.revenuePrecision,
                    "ad_creative_id" to (maxAd.creativeId ?: "unknown")
                ),
                mapOf(
                    "ad_platform" to "appLovin",
                    "ad_source" to maxAd.networkName,
                    "ad_unit_name" to maxAd.adUnitId,
                    "ad_format" to maxAd.format.label,
                    "value" to info.toDouble(),
                    "currency" to "USD"
                )
            )
        } catch (t: Throwable) {
            // tracking/logging any throwable should not crash the SDK-managed ad load
            Log.e(logTag, "onPaidEvent exception: ${t.message}")
        }
    }

    init {
        // register ComponentCallbacks2 to receive system callbacks (like onTrimMemory)
        application.registerComponentCallbacks(this)

        // The lifecycleObserver property is declared after this init block, so it is still null
        // while the constructor runs. Posting defers addObserver until construction has finished,
        // and onto the main thread, where the process lifecycle expects observers to be added.
        Handler(Looper.getMainLooper()).post {
            ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)
        }
    }

    fun resetBackgroundDuration() {
        backgroundDurationMs = 0L
    }

    fun ensureLoaded() {
        if (NovaApplication.isEnterBack) {
            logd("$logTag - ensureLoaded: app is in background, skip loading for unitId=$unitId")
            return
        }
        // fast concurrent preload check
        if (!preloadLock.compareAndSet(false, true)) return

        scope.launch {

            // Nếu ad còn dùng được -> không làm gì
            val existingJob: Deferred<T?>? = mutex.withLock {
                if (isLoadedAndFresh()) {
                    logd("$logTag - ensureLoaded: ad already loaded and fresh for unitId=$unitId")
                    return@withLock null // không preload
                }

                // Nếu đang có job load → đợi job đó
                if (loadJob?.isActive == true) {
                    logd("$logTag - ensureLoaded: load already in progress for unitId=$unitId")
                    return@withLock loadJob
                }

                // Tạo job mới
                val job = scope.async {
                    loadWithRetry()
                }
                loadJob = job

                logd("$logTag - ensureLoaded: started new loadJob for unitId=$unitId")
                job
            }

            // Không cần preload → unlock
            if (existingJob == null) {
                preloadLock.set(false)
                return@launch
            }

            // Chờ job load hoàn thành (ngoài mutex)
            val loaded = runCatching { existingJob.await() }
                .onFailure { t ->
                    logd("$logTag - ensureLoaded: load job threw ${t.message}")
                }
                .getOrNull()

            mutex.withLock {
                // clear loadJob nếu chính job này đang gán
                if (loadJob === existingJob) {
                    loadJob = null
                }
            }

            if (loaded == null) {
                preloadLock.set(false)
                return@launch
            }

            // Gán kết quả + cập nhật trạng thái
            mutex.withLock {
                // The previous instance is released before it is overwritten, so it is not leaked.
                clearAdInternal(ad)
                ad = loaded
                loadedAt = SystemClock.elapsedRealtime()
                logd("$logTag - ensureLoaded: ad assigned for unitId=$unitId, ad.hashCode=${ad?.hashCode() ?: 0}")
            }

            // Ngắt preloadLock
            preloadLock.set(false)
        }
    }

    fun show(
        activity: Activity,
        adParams: AdParams,
        customerData: String,
        callback: (Boolean, AdErrorType, String?) -> Unit
    ) {
        scope.launch {

            // This is a quick rejection without the lock. The same condition is checked again
            // inside the mutex.
            if (isShowing().get()) {
                mdebug("$logTag - show: ad is currently showing for unitId=$unitId, skip")
                callback(false, AdErrorType.ADShowing, "Ad is currently showing")
                return@launch
            }

            // --- Step 1: check ad trong mutex trước ---
            var adObj: T? = mutex.withLock {
                mdebug("$logTag - show: checking ad for unitId=$unitId -> ${isShowing().get()}")
                // Taking the ad, nulling the field and setting isShowing all happen under one
                // lock. Two concurrent show calls therefore never get the same instance, and the
                // cached field never holds the ad that is on screen.
                if (!isShowing().get() && isLoadedAndFresh()) {
                    val a = ad
                    logd("$logTag - show: consumed fresh ad for unitId=$unitId, ad.hashCode=${a?.hashCode()}")
                    ad = null
                    loadedAt = -1L
                    isShowing().set(true)
                    a
                } else null
            }

            if (adObj == null && !isShowing().get()) {
                // --- Step 2: nếu adObj vẫn null, nhưng có loadJob đang load thì đợi trong timeout ngắn ---
                val job = loadJob
                if (job != null && job.isActive) {
                    logd("$logTag - show: ad not ready, waiting for pending loadJob (max ${SHOW_WAIT_TIMEOUT_MS}ms)")

                    // On a timeout, withTimeoutOrNull returns null, and runCatching turns a failed
                    // job into null. A non-null result only means the job produced an ad. The
                    // ensureLoaded coroutine stores it in the field, so the field is checked again
                    // under the lock.
                    val completed = runCatching {
                        withTimeoutOrNull(SHOW_WAIT_TIMEOUT_MS) { job.await() }
                    }.getOrNull()

                    if (completed != null) {
                        // job vừa load xong -> check lại ad trong mutex
                        adObj = mutex.withLock {
                            if (!isShowing().get() && isLoadedAndFresh()) {
                                logd("$logTag - show: got ad after waiting for unitId=$unitId")
                                val a = ad
                                ad = null
                                loadedAt = -1L
                                isShowing().set(true)
                                a
                            } else null
                        }
                    }
                }
            }

            // --- Step 3: hiện ad ---
            if (adObj != null) {
                mdebug("$logTag - show: calling internalShow for unitId=$unitId")
                internalShow(activity, adObj, adParams, customerData, callback)

            } else {
                // --- Step 4: không lấy được ad ---
                callback(false, AdErrorType.ADNotReady, "Ad not ready")
                // ensureLoaded itself skips loading while the app is in the background.
                ensureLoaded() // preload tiếp nếu app vẫn đang ở foreground
            }
        }
    }

    private fun internalShow(
        activity: Activity,
        adInstance: T,
        adParams: AdParams,
        customerData: String,
        callback: (Boolean, AdErrorType, String?) -> Unit
    ) {
        try {
            // The ad can stop being ready between being taken and being shown. isShowing was set
            // to true when the ad was taken, so it has to be cleared on this path.
            if (adParams.type == AdType.REWARDED && adInstance is MaxRewardedAd && !adInstance.isReady) {
                isShowing.set(false)
                callback(false, AdErrorType.ADNotReady, "MaxRewardedAd not ready")
                ensureLoaded()
                return
            }

            if (adParams.type == AdType.APPOPEN && adInstance is MaxAppOpenAd && !adInstance.isReady) {
                isShowing.set(false)
                callback(false, AdErrorType.ADNotReady, "MaxAppOpenAd not ready")
                ensureLoaded()
                return
            }

            // Set before showAd so that the display, reward, click and revenue callbacks record
            // network and placement on this show's event. startTime is in seconds.
            eventInfo = AdEventInfo(mediation, adType, unitId).apply {
                this.customerDataStr = customerData
                this.gamePlacement = adParams.placement
                startTime = System.currentTimeMillis() / 1000
            }
            // Every outcome reported by showAd clears isShowing, so the next show is not rejected
            // as ADShowing.
            showAd(activity, adInstance, adParams, customerData) { success, error, message ->
                isShowing.set(false)
                if (success) {
                    callback(true, AdErrorType.NoError, "User earned reward and ad shown successfully")
                } else {
                    if (adParams.type == AdType.REWARDED) {
                        callback(false, error, "User did not earn reward and $message")
                    } else {
                        callback(false, error, message)
                    }
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            isShowing.set(false)
            callback(false, AdErrorType.InternalError, e.message)
            ensureLoaded() // preload tiếp nếu app vẫn đang ở foreground
        }
    }

    internal suspend fun loadWithRetry(): T? {
        var attempt = 0

        while (true) {
            // one attempt
            try {
                // A timeout gives null, the same as a failed load, so both count as one failed
                // attempt.
                val res = withTimeoutOrNull(loadTimeoutMs) {
                    // loadOnce performs actual ad creation + load; returns instance or null
                    loadOnce(attempt)
                }

                // if success, return
                if (res != null) {
                    return res
                }
                logd("loadOnce ${adType.name}  returned null (timeout/failure)")
            } catch (t: Throwable) {
                // treat exception as failed attempt (continue to retry)
                logd("loadOnce ${adType.name}  exception: ${t.message}")
            }

            // attempt failed -> backoff and retry (unless too many attempts)
            // safety: cap attempts
            attempt++
            val maxRetries = if (maxRetryAttempts > 0) maxRetryAttempts else 10
            if (attempt >= maxRetries) {
                logd("max retry attempts reached: $attempt")
                return null
            }

            val wait = calcBackoffMs(attempt)
            logd("Load ${adType.name}  failed, retry #$attempt after ${wait}ms")
            delay(wait)
            // loop continues to next attempt
        }
    }

    /**
     * ensure ad valid for showing.
     */
    protected fun isLoadedAndFresh(): Boolean {
        if (ad == null) {
            mdebug("$logTag - isLoadedAndFresh: ad is null for unitId=${unitId}")
            return false
        }
        // A value of -1 marks that no ad has been assigned.
        if (loadedAt <= 0) {
            mdebug("$logTag - isLoadedAndFresh: loadedAt invalid for unitId=${unitId}")
            return false
        }
        // If we can refer ad -> ensure it's ready
        if (isSdkReady()) {
            return true
        }
        mdebug("$logTag - Ad not ready for unitId=${unitId}")
        return false
    }

    /**
     * For any adType other than REWARDED or APPOPEN, this is false, so isLoadedAndFresh never
     * reports such an ad as usable.
     */
    private fun isSdkReady() = when (adType) {
        AdType.REWARDED -> (ad as? MaxRewardedAd)?.isReady == true
        AdType.APPOPEN -> (ad as? MaxAppOpenAd)?.isReady == true
        else -> false
    }

    /**
     * This does not take the mutex itself. The trim callbacks call it while holding the lock.
     * Exceptions from clearAdInternal are ignored so that the fields are still reset.
     */
    protected fun clearAd() {
        try {
            clearAdInternal(ad)
        } catch (_: Throwable) {
        }
        ad = null
        loadedAt = -1L
        isLoading.set(false)
    }

    /**
     * Jitter is in [0.5, 1.5) and the exponent is capped at 10. With initialRetryDelayMs=1000:
     * attempt 1 gives 1000..3000 ms, attempt 3 gives 4000..12000 ms, and attempt 5 gives
     * 16000..48000 ms, which is capped to 30000. The first retry uses attempt 1, so the 2^0 step
     * never occurs.
     */
    private fun calcBackoffMs(attempt: Int): Long {
        val jitter = (0.5 + Random.nextDouble())
        val exp = 2.0.pow(minOf(attempt, 10)).toLong()
        val raw = (initialRetryDelayMs * exp * jitter).toLong()
        return min(raw, maxRetryDelayMs)
    }

    /**
     * Logging failures are swallowed so they can never break an ad flow.
     */
    protected fun logd(msg: String): Any = runCatching { Log.d(logTag, msg) }.getOrElse { }
    protected fun loge(msg: String): Any = runCatching { Log.e(logTag, msg) }.getOrElse { }

    // called when system requests memory trimming; cleanup runs on trimScope.
    override fun onTrimMemory(level: Int) {
        loge("$logTag onTrimMemory called with level=$level")

        // TRIM_MEMORY_RUNNING_LOW: only clear an old ad that is not showing.
        if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
            AdapterUtil.trackingKit?.logEvent(
                "sdk_low_memory",
                mapOf("source" to "TRIM_MEMORY_RUNNING_LOW")
            )

            trimScope.launch {
                mutex.withLock {
                    // Don't clear ad that is currently showing
                    if (!isShowing().get() && isAdOld()) {
                        clearAd()
                    }
                }
            }
            return
        }

        // TRIM_MEMORY_RUNNING_CRITICAL: app process is still running but under critical memory pressure.
        if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
            AdapterUtil.trackingKit?.logEvent(
                "sdk_low_memory",
                mapOf("source" to "TRIM_MEMORY_RUNNING_CRITICAL")
            )
            // Launch on trimScope to avoid blocking any ad operations on main/other dispatchers.
            trimScope.launch {
                // This clears even while an ad is showing. That is possible because the showing
                // instance is no longer held in ad.
                mutex.withLock { clearAd() }
            }
            return
        }

        // TRIM_MEMORY_MODERATE: clear the ad only when it is not showing.
        if (level == ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
            AdapterUtil.trackingKit?.logEvent(
                "sdk_low_memory",
                mapOf("source" to "TRIM_MEMORY_MODERATE")
            )
            // don't block current user interaction; run on trim scope
            trimScope.launch {
                mutex.withLock {
                    if (!isShowing().get()) {
                        clearAd()
                    }
                }
            }
        }
    }

    /**
     * 10 * 60 * 1000 = 600000 ms. elapsedRealtime keeps counting during deep sleep, so sleep time
     * ages the ad too.
     */
    fun isAdOld(): Boolean {
        return (SystemClock.elapsedRealtime() - loadedAt > 10 * 60 * 1000) // 10 phút
    }

    // system tells us that memory is very low: clear the cached ad
    override fun onLowMemory() {
        AdapterUtil.trackingKit?.logEvent(
            "sdk_low_memory",
            mapOf("source" to "onLowMemory")
        )

        logd("onLowMemory")
        trimScope.launch {
            mutex.withLock {
                clearAd()
            }
        }
    }

    // not used but required by ComponentCallbacks2.
    override fun onConfigurationChanged(newConfig: Configuration) {
        // no-op
    }

    /**
     * Unregisters callbacks, cancels scopes and clears the ad.
     */
    open fun shutdown() {
        loge("$logTag shutdown called")

        runCatching { application.unregisterComponentCallbacks(this) }
        runCatching { ProcessLifecycleOwner.get().lifecycle.removeObserver(lifecycleObserver) }

        // The load job is created with scope.async, so cancelling scope also cancels any load in
        // progress. clearAd then runs without the mutex.
        scope.cancel("BaseAdManager.shutdown")
        trimScope.cancel("BaseAdManager.shutdown")
        clearAd()
    }


    /** Lifecycle observer */
    private val lifecycleObserver = object : DefaultLifecycleObserver {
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

        override fun onStop(owner: LifecycleOwner) {
            // A zero value means the app is not in the background. onStart adds time only after an
            // onStop has set a timestamp.
            enterBackgroundAt = SystemClock.elapsedRealtime()
        }

        override fun onStart(owner: LifecycleOwner) {
            if (enterBackgroundAt > 0) {
                // The time adds up across background trips until resetBackgroundDuration is
                // called. For example, stopping at 100000 and starting at 160000 adds 60000 ms.
                backgroundDurationMs += SystemClock.elapsedRealtime() - enterBackgroundAt
                enterBackgroundAt = 0L
            }
        }
    }
}
