/*
 * Keeps a small queue of preloaded ads of type T, refills it in the background, and hands the
 * oldest fresh ad to the subclass for display. ensureLoaded starts or joins a single shared load
 * job, which retries with jittered exponential backoff and a per-attempt timeout, and the caller
 * that started it attaches callbacks and queues the result. show takes the head of the queue under
 * the mutex, sets isShowing, and passes the ad to showAd; onAdClosed and onDisplayFailed clear
 * isShowing and trigger another ensureLoaded. adQueue and loadJob are only touched while the mutex
 * is held. Memory-pressure callbacks and shutdown clear the queue on a separate background scope.
 */
package com.ralledor.sdk.ads.admob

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
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdValue
import com.ralledor.core.entities.AdErrorType
import com.ralledor.core.entities.AdEventInfo
import com.ralledor.core.entities.AdMediation
import com.ralledor.core.entities.AdParams
import com.ralledor.core.entities.AdType
import com.ralledor.sdk.ads.AdTypeUtils
import com.ralledor.sdk.ads.CachedAd
import com.ralledor.sdk.common.core.runtime.NovaApplication
import kotlin.collections.ArrayDeque
import kotlin.math.min
import kotlin.math.pow
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Subclasses supply loadOnce, attachCallbacks and showAd; the durations are milliseconds, so the
 * default adTtlMs of 3600000 discards a queued ad an hour after it is queued.
 */
abstract class BaseAdManager<T>(
    protected val application: Application,
    protected val mediation: AdMediation = AdMediation.ADMOB,
    protected val adType: AdType = AdType.REWARDED,
    var unitId: String,
    private val initialRetryDelayMs: Long = 1000,
    private val maxRetryDelayMs: Long = 30000,
    private val adTtlMs: Long = 3600000, // 1 小时
    private val loadTimeoutMs: Long = 15000
) : AdTypeUtils(), ComponentCallbacks2 {

    /**
     * Evaluated on the runtime class, so log lines carry the concrete subclass name rather than
     * BaseAdManager.
     */
    protected open val logTag: String = this::class.java.simpleName

    /**
     * SupervisorJob keeps one failed load or show coroutine from cancelling the others;
     * Main.immediate runs a launch made from the main thread at once, up to its first suspension.
     */
    protected val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Clears run here, off the main thread, so memory callbacks and shutdown return without
     * waiting for the mutex.
     */
    private val trimScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Total time the process spent stopped, summed over every stop/start pair until
     * resetBackgroundDuration zeroes it.
     */
    @Volatile
    var backgroundDurationMs: Long = 0L
        private set

    /**
     * Zero means no stop is pending, which is how onStart tells a real return from the first
     * start.
     */
    @Volatile
    private var enterBackgroundAt: Long = 0L

    /**
     * Guards adQueue and loadJob; isShowing is atomic and is checked both outside and inside this
     * lock.
     */
    protected val mutex = Mutex()

    /**
     * The one load in flight, shared by concurrent ensureLoaded callers and dropped by whichever
     * finishes first with it.
     */
    private var loadJob: Deferred<T?>? = null

    private val maxCounts = 2
    /**
     * The 2 passed here is only an initial capacity; the limit of two entries comes from the size
     * checks in ensureLoaded.
     */
    private val adQueue = ArrayDeque<CachedAd<T>>(maxCounts)

    // ---------------- Lifecycle Observer ----------------
    private val lifecycleObserver = object : DefaultLifecycleObserver {
        // Process-level stop, so this records the moment the whole app goes to the background, not
        // when a single activity stops.
        override fun onStop(owner: LifecycleOwner) {
            // 进入后台：记录开始时间
            enterBackgroundAt = SystemClock.elapsedRealtime()
        }

        override fun onStart(owner: LifecycleOwner) {
            // 回到前台：累加停留时间
            if (enterBackgroundAt > 0L) {
                // For example, a stop at 10000 and a start at 25000 add 15000 ms; elapsedRealtime
                // is not affected by wall-clock changes.
                val delta = SystemClock.elapsedRealtime() - enterBackgroundAt
                backgroundDurationMs += delta
                enterBackgroundAt = 0L
            }
        }
    }

    /**
     * Case-insensitive substring match on the load error text; a null message counts as no cap.
     */
    private fun checkFrequencyCapReached(errorMessage: String?): Boolean {
        return errorMessage?.contains("Frequency cap reached", ignoreCase = true) == true
    }

    /**
     * Returns null or throws to signal failure; it runs inside withTimeoutOrNull, so it must
     * suspend cancellably for the timeout to take effect.
     */
    protected abstract suspend fun loadOnce(attempt: Int): T?
    protected abstract fun attachCallbacks(ad: T)
    /**
     * Releases an ad that is dropped without being shown: expired, trimmed, or whose showAd threw.
     */
    protected open fun clearAdInternal(ad: T?) {}

    /**
     * isShowing is already true when this runs and stays true until onAdClosed, onDisplayFailed or
     * an exception from this call resets it.
     */
    protected abstract fun showAd(
        activity: Activity,
        ad: T,
        adParams: AdParams,
        customerData: String,
        callback: (Boolean, AdErrorType, String) -> Unit
    )

    protected open fun canClearWhileShowing(): Boolean = true
    /**
     * The event lambdas are public vars so they can be swapped; each default builds or reuses an
     * AdEventInfo and forwards to the same-named inherited hook.
     */
    var onLoadSuccess: (adResourceName: String, attempt: Int, loadingTime: Double) -> Unit =
        { adResourceName, attempt, loadingTime ->
            onAdLoaded(
                AdEventInfo(
                    mediation = mediation,
                    adType = adType,
                    adUnitId = unitId,
                ).apply {
                    this.adNetworkName = adResourceName
                },
                attempt,
                loadingTime
            )
        }
    var onLoadFailed: (attempt: Int, errCode: Int, errMsg: String?) -> Unit =
        { attempt, errCode, errMsg ->
            onAdLoadFailed(
                AdEventInfo(
                    mediation = mediation,
                    adType = adType,
                    adUnitId = unitId,
                ),
                attempt,
                errCode,
                errMsg ?: ""
            )
            if (adType == AdType.APPOPEN) {
                // Only app-open loads latch the cap; while it is set, ensureLoaded logs and starts
                // no load.
                if (checkFrequencyCapReached(errMsg)) {
                    isFrequencyCapReached.set(true)
                }
            }
        }
    /**
     * The failed ad has already left the queue in show, so clearing isShowing and calling
     * ensureLoaded lets the next show find a fresh ad.
     */
    var onDisplayFailed: (adError: AdError) -> Unit = { adError ->
        isShowing.set(false)
        this.eventInfo?.let {
            this.onAdDisplayFailed(
                it,
                adError.code,
                adError.message
            )
        }
        ensureLoaded()
    }
    var onDisplayed: () -> Unit = {
        this.eventInfo?.let {
            this.onAdDisplayed(it)
        }
    }
    /**
     * Same reset-and-refill order as onDisplayFailed, so a close always re-enables show and tops
     * the queue back up.
     */
    var onAdClosed: () -> Unit = {
        isShowing.set(false)
        this.eventInfo?.let {
            this.onAdViewClosed(it)
        }
        ensureLoaded()
    }
    var onAdClicked: () -> Unit = {
        this.eventInfo?.let {
            this.onAdClicked(it)
        }
    }
    var onAdImpression: () -> Unit = {
        this.eventInfo?.let {
            this.onAdImpression(it)
        }
    }
    var onAdRewarded: (reward: Int, type: String) -> Unit =
        { reward, type ->
            this.eventInfo?.let {
                this.onAdRewarded(it, reward, type)
            }
        }
    var onAdRevenuePaid: (AdValue) -> Unit = { adValue: AdValue ->
        try {
            // Micros to whole currency units, for example 1_500_000 becomes 1.5, before
            // changeRevenue adjusts it.
            val microsUSD = adValue.valueMicros.toDouble() / 1_000_000.0
            val value = this.changeRevenue(microsUSD).toDouble()
            val precisionStr = when (adValue.precisionType) {
                AdValue.PrecisionType.UNKNOWN -> "UNKNOWN"
                AdValue.PrecisionType.ESTIMATED -> "ESTIMATED"
                AdValue.PrecisionType.PUBLISHER_PROVIDED -> "PUBLISHER_PROVIDED"
                AdValue.PrecisionType.PRECISE -> "PRECISE"
                else -> "Invalid"
            }
            val firebaseParameters = mapOf(
                "value" to value,
                "currency" to adValue.currencyCode,
                "precisionType" to precisionStr,
            )
            // The same three values as firebaseParameters under different keys, so each consumer
            // gets its own naming.
            val otherInfo = mapOf(
                "ad_revenue" to value,
                "ad_revenue_currency" to adValue.currencyCode,
                "ad_precision_type" to precisionStr,
            )
            this.onAdRevenuePaid(
                value, adValue.currencyCode,
                otherInfo,
                firebaseParameters
            )
        } catch (t: Throwable) {
            // Any failure while building or reporting revenue is only logged, so it never
            // propagates out of the paid-event callback.
            Log.e(logTag, "onPaidEvent exception: ${t.message}")
        }
    }

    protected val isShowing = AtomicBoolean(false)
    private var isFrequencyCapReached = AtomicBoolean(false)

    init {
        // Registered at construction and undone only in shutdown; this instance receives
        // onTrimMemory and onLowMemory.
        application.registerComponentCallbacks(this)
        // Posted to the main looper because lifecycle observers must be added on the main thread,
        // which lets the manager be constructed on any thread.
        Handler(Looper.getMainLooper()).post {
            ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)
        }
    }

    fun resetBackgroundDuration() {
        backgroundDurationMs = 0L
    }

    fun ensureLoaded() {
        // Nothing is loaded while the app is flagged as in the background; the next foreground
        // call has to restart loading.
        if (NovaApplication.isEnterBack) {
            logd("$logTag - ensureLoaded: app is in background, skip loading for unitId=$unitId")
            return
        }
        scope.launch {
            var jobToAwait: Deferred<T?>? = null
            var startedLoad = false
            // Two callers on an empty queue: the first creates loadJob and sets startedLoad, while
            // the second gets the same job with startedLoad false, so one network load serves
            // both.
            mutex.withLock {
                if (adQueue.size < maxCounts) {
                    if (!isFrequencyCapReached.get()) {
                        // Later callers await the active load instead of starting a second one;
                        // only the caller that started it queues the loaded ad.
                        if (loadJob == null || !loadJob!!.isActive) {
                            loadJob = scope.async {
                                loadWithRetry()
                            }
                            startedLoad = true
                        }
                        jobToAwait = loadJob
                    } else {
                        logd("$logTag Ad load skipped due to frequency cap reached.")
                    }
                }
            }
            // Null when the queue is already full or the frequency cap is latched.
            if (jobToAwait == null) return@launch
            val ad = try {
                jobToAwait.await()
            } finally {
                mutex.withLock {
                    if (loadJob === jobToAwait) {
                        loadJob = null
                    }
                }
            }
            // A failed load queues nothing, and callers that only joined another caller's load
            // return here so the same ad is not queued twice.
            if (ad == null || !startedLoad) {
                return@launch
            }
            mutex.withLock {
                // The TTL check in peekNextFreshAd measures age from this entry's loadedAt.
                val cached = CachedAd<T>(ad)
                if (!cached.callbacksAttached) {
                    attachCallbacks(ad)
                    cached.callbacksAttached = true
                }
                adQueue.addLast(cached)
                logd("$logTag Ad loaded and added to queue. queueSize=${adQueue.size}")
                if (loadJob === jobToAwait) {
                    loadJob = null
                }
            }
            // 如果是 REWARDED 广告且还有空余，则继续加载
            if (adType == AdType.REWARDED && adQueue.size < maxCounts) {
                // Re-entry launches a new coroutine rather than recursing on the stack, and it
                // stops once the queue reaches two entries.
                ensureLoaded()
            }
        }
    }

    fun show(
        activity: Activity,
        adParams: AdParams,
        customerData: String,
        callback: (Boolean, AdErrorType, msg: String?) -> Unit
    ) {
        // The callback is always invoked on the main dispatcher, and exactly once per call in the
        // shown paths.
        scope.launch {
            logd("$logTag show called. isShowing=${isShowing.get()}")

            // Fast rejection without the lock; the check is repeated inside the lock because
            // another show may claim an ad between the two points.
            if (isShowing.get()) {
                logd("$logTag - show: ad is currently showing, skip")
                callback(false, AdErrorType.ADShowing, "Ad is currently showing")
                return@launch
            }

            val cachedToShow: CachedAd<T>? = mutex.withLock {
                if (isShowing.get()) {
                    logd("$logTag Ad show skipped because another ad is currently showing.")
                    return@withLock null
                }

                // Drops and releases expired heads first, so a stale ad is never returned.
                val next = peekNextFreshAd()
                if (next != null) {
                    isShowing.set(true)
                    logd("$logTag Ad is available to show. queueSize=${adQueue.size}")
                    // Removes the head that peekNextFreshAd returned, under the lock a clear also
                    // takes; from here the ad belongs to the show flow.
                    adQueue.removeFirst()
                    next
                } else null
            }

            when {
                cachedToShow != null -> {
                    internalShow(activity, cachedToShow, adParams, customerData, callback)
                }

                // Reached when the locked re-check saw another show already running.
                isShowing.get() -> {
                    callback(false, AdErrorType.ADShowing, "Ad is currently showing")
                }

                else -> {
                    logd("$logTag No fresh ad available to show.")
                    callback(false, AdErrorType.ADNotReady, "Ad not ready")
                    isShowing.set(false)
                }
            }
        }
    }

    private fun internalShow(
        activity: Activity,
        cachedAd: CachedAd<T>,
        adParams: AdParams,
        customerData: String,
        callback: (Boolean, AdErrorType, msg: String?) -> Unit
    ) {
        val ad = cachedAd.ad
        try {
            // A fresh AdEventInfo per show replaces eventInfo, so the later display, click and
            // reward callbacks report against the most recent show.
            val adEventInfo = AdEventInfo(
                mediation = mediation,
                adType = adType,
                adUnitId = unitId,
            )
            adEventInfo.customerDataStr = customerData
            adEventInfo.gamePlacement = adParams.placement
            // Epoch seconds, for example 1_700_000_123_456 ms becomes 1_700_000_123.
            adEventInfo.startTime = System.currentTimeMillis() / 1000
            this.eventInfo = adEventInfo
            showAd(
                activity, ad, adParams, customerData,
            ) { adShowingResult, errorType, message ->
                callback(adShowingResult, errorType, message)
            }
        } catch (t: Throwable) {
            logd("showAd exception: ${t.message}")
            // A synchronous throw from showAd means no close or failure callback will reset the
            // state, so it is reset here, the ad is released and a reload is requested.
            isShowing.set(false)
            callback(false, AdErrorType.InternalError, t.message)
            clearAdInternal(ad)
            ensureLoaded()
        }
    }

    /**
     * Must be called with the mutex held; it returns the head without removing it. With adTtlMs
     * 3600000, a head loaded 3700000 ms ago is removed and cleared, and the loop checks the next
     * entry.
     */
    private fun peekNextFreshAd(): CachedAd<T>? {
        val now = SystemClock.elapsedRealtime()

        while (adQueue.isNotEmpty()) {
            val head = adQueue.first()
            val expired = (now - head.loadedAt) > adTtlMs

            if (!expired) {
                return head
            }

            adQueue.removeFirst()
            clearAdInternal(head.ad)
        }
        return null
    }

    /**
     * attempt is 0-based and passed to loadOnce. With maxRetryAttempts 3 there are three loadOnce
     * calls and two delays; a value of 0 or less allows 10 attempts. A timeout, a null result and
     * an exception all count the same.
     */
    internal suspend fun loadWithRetry(): T? {
        var attempt = 0
        while (true) {
            try {
                val ad = withTimeoutOrNull(loadTimeoutMs) {
                    loadOnce(attempt)
                }
                if (ad != null) {
                    return ad
                }
                logd("loadOnce returned null (timeout/failure)")
            } catch (t: Throwable) {
                logd("loadOnce exception: ${t.message}")
            }

            attempt++
            // 如果用户没有设置最大重试次数，默认为10次
            val retryAttempt = if(maxRetryAttempts > 0) maxRetryAttempts else 10
            if (attempt >= retryAttempt) {
                logd("max retry attempts reached: $attempt")
                break
            }
            val delayMs = calcBackoffMs(attempt)
            logd("Load failed, retry #$attempt after ${delayMs}ms")
            delay(delayMs)
        }

        return null
    }

    /**
     * 清除所有缓存广告。
     * 会创建独立协程以避免阻塞调用线程。
     */
    protected fun clearAd(): Job {
        logd("$logTag clearAd called. isShowing=${isShowing.get()}")
        // The returned Job lets shutdown chain work after the clear finishes.
        return trimScope.launch {
            mutex.withLock {

                val iter = adQueue.iterator()
                while (iter.hasNext()) {
                    val cached = iter.next()
                    // A failing release is logged and the entry is still removed, so one bad ad
                    // cannot keep others in the queue.
                    try {
                        clearAdInternal(cached.ad)
                    } catch (t: Throwable) {
                        loge("$logTag clearAdInternal exception: ${t.message}")
                    }
                    iter.remove()
                }
            }
        }
    }

    private fun calcBackoffMs(attempt: Int): Long {
        // The jitter factor lies in [0.5, 1.5), which spreads the retries out.
        val jitter = 0.5 + Random.nextDouble()
        // The exponent stops at 10; for example, with 1000 ms, attempt 2 gives 4000, jitter 1.2
        // gives 4800, and the result is capped at maxRetryDelayMs.
        val backoff = initialRetryDelayMs * 2.0.pow(min(attempt, 10).toDouble()).toLong()
        return min((backoff * jitter).toLong(), maxRetryDelayMs)
    }

    /**
     * Any Throwable from Log is swallowed, so logging never breaks the calling code.
     */
    protected fun logd(msg: String): Any = try { Log.d(logTag, msg) } catch (t: Throwable) { Unit }
    protected fun loge(msg: String): Any = try { Log.e(logTag, msg) } catch (t: Throwable) { Unit }
    override fun onTrimMemory(level: Int) {
        loge("$logTag onTrimMemory called with level=$level")
        // Only these three levels clear the queue; other trim levels are logged and ignored.
        if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW
            || level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL
            || level == ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
            clearAd()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {}

    override fun onLowMemory() {
        logd("onLowMemory")
        // Clears unconditionally; an ad already taken by show is no longer in the queue and is
        // unaffected.
        clearAd()
    }

    /** 释放资源（可选） */
    open fun shutdown() {
        // Each deregistration is wrapped in runCatching so that one failure does not stop the
        // rest.
        loge("$logTag shutdown called")
        runCatching { application.unregisterComponentCallbacks(this) }
        runCatching { ProcessLifecycleOwner.get().lifecycle.removeObserver(lifecycleObserver) }
        // This also cancels loadJob and any pending ensureLoaded or show coroutines, because they
        // all run in this scope.
        scope.cancel("BaseAdManager.shutdown")
        // The clear runs in trimScope, so that scope is cancelled once the clear has run.
        clearAd().invokeOnCompletion { trimScope.cancel("BaseAdManager.shutdown") }
    }
}
