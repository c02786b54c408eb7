/*
 * Loads and shows AppLovin MAX app-open ads on top of BaseAdManager, which supplies the coroutine
 * scope, the showing flag, the background-time counter and the event hooks. loadOnce creates a
 * fresh MaxAppOpenAd on the main thread and suspends until the SDK reports a load result. One
 * listener resolves that suspension and later forwards display, click, hide and failure events.
 * showAd stores a one-shot callback in pendingShowCallback, which a hide, a display failure, a
 * thrown show call or a 200-second watchdog completes. clearAdInternal detaches the listeners from
 * an instance and destroys it after a failed or cancelled load.
 */
package com.ralledor.sdk.ads.max

import android.app.Activity
import android.app.Application
import android.os.SystemClock
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAppOpenAd
import com.ralledor.core.entities.AdErrorType
import com.ralledor.core.entities.AdMediation
import com.ralledor.core.entities.AdParams
import com.ralledor.core.entities.AdType
import com.ralledor.core.logging.mdebug
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class MaxAppOpenAdManager(
    application: Application,
    unitId: String,
    private val initialRetryDelayMs: Long = 1000L,
    private val maxRetryDelayMs: Long = 30000L,
) : BaseAdManager<MaxAppOpenAd>(
    application,
    AdMediation.APPLOVIN_MAX,
    AdType.APPOPEN,
    unitId,
    initialRetryDelayMs,
    maxRetryDelayMs) {

    /**
     * loadOnce reads this when it creates each new instance, so a changed value takes effect from
     * the next load.
     */
    var unitId: String = unitId

    override val logTag: String = "[Nova] MaxAppOpenAdManager"

    @Volatile
    private var pendingShowCallback: ((Boolean, AdErrorType, String) -> Unit)? = null

    /**
     * Returns the loaded instance, or null when construction, loading or the load call itself
     * fails.
     */
    override suspend fun loadOnce(attempt: Int): MaxAppOpenAd? = withContext(Dispatchers.Main.immediate) {
        logd("loadOnce: Don't need Activity to create MaxAppOpenAd instance")
        val ad = runCatching { MaxAppOpenAd(unitId, application) }
            .getOrElse {
                loge("MaxAppOpenAd.getInstance failed: ${it.message}")
                return@withContext null
            }

        suspendCancellableCoroutine { cont: CancellableContinuation<MaxAppOpenAd?> ->
            val completed = AtomicBoolean(false)
            val startElapsed = SystemClock.elapsedRealtime()
            val startBg = backgroundDurationMs
            logd("${logTag} - loadOnce called for unitId=$unitId")

            val adListener = object : MaxAdListener {
                override fun onAdLoaded(maxAd: MaxAd) {
                    if (completed.getAndSet(true)) return
                    if (!cont.isActive) return
                    runCatching { ad.setListener(this) }
                    cont.resume(ad) { }

                    // compute load time excluding background
                    val endElapsed = SystemClock.elapsedRealtime()
                    val endBg = backgroundDurationMs
                    val rawMs = endElapsed - startElapsed
                    val bgDelta = endBg - startBg
                    // Time spent in the background during the load is subtracted, so a raw 5000 ms
                    // with 3000 ms in background gives 2.0 s. The result is clamped at zero.
                    val adjustedSeconds = max(0.0, (rawMs - bgDelta) / 1000.0)
                    logd("${logTag} - onAdLoaded for unitId=$unitId, loadTime=${adjustedSeconds}s")
                    runCatching {
                        onLoadSuccess?.invoke(maxAd.networkName, attempt, adjustedSeconds)
                    }
                }

                override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                    if (completed.getAndSet(true)) return
                    logd("${logTag} - onAdLoadFailed called for unitId=$unitId, errorCode=${error.code}, errorMessage=${error.message}")
                    runCatching {
                        onLoadFailed?.invoke(error, attempt, error.code, error.message)
                    }
                    // The failed instance is dropped, so it is destroyed; a retry makes a new one.
                    clearAdInternal(ad)

                    if (!cont.isActive) return
                    cont.resume(null) { }
                }

                override fun onAdDisplayed(maxAd: MaxAd) {
                    runCatching {
                        onDisplayed?.invoke(maxAd)
                    }
                }

                override fun onAdHidden(maxAd: MaxAd) {
                    runCatching {
                        onAdClosed?.invoke()
                    }
                    // invoke pending show callback and reset
                    pendingShowCallback?.invoke(true, AdErrorType.NoError, "User closed ad")
                    pendingShowCallback = null
                }

                override fun onAdClicked(maxAd: MaxAd) {
                    runCatching {
                        onAdClicked?.invoke()
                    }
                }

                override fun onAdDisplayFailed(maxAd: MaxAd, error: MaxError) {
                    runCatching {
                        onDisplayFailed?.invoke(maxAd, error)
                    }
                    // Reports the failure through the same one-shot callback, so the watchdog will
                    // not report later.
                    pendingShowCallback?.invoke(false, AdErrorType.MediationError, error.message ?: "Show failed")
                    pendingShowCallback = null
                }
            }

            try {
                ad.setListener(adListener)
                ad.setRevenueListener(object : MaxAdRevenueListener {
                    override fun onAdRevenuePaid(maxAd: MaxAd) {
                        runCatching {
                            onAdRevenuePaid?.invoke(maxAd)
                        }
                    }
                })
                ad.loadAd()
            } catch (t: Throwable) {
                // Covers exceptions thrown while setting the listeners or starting the load. The
                // load resolves as null and the instance is released, unless a listener callback
                // has already completed it.
                if (!completed.getAndSet(true)) {
                    if (cont.isActive) cont.resume(null) { }
                    runCatching {
                        onLoadFailed?.invoke(null, attempt, -1, t.message ?: "Ad load failed")
                    }
                    clearAdInternal(ad)
                }
            }

            // Marks the load as done so late SDK callbacks are dropped, and detaches the listeners
            // from the abandoned ad and destroys it.
            cont.invokeOnCancellation {
                completed.set(true)
                clearAdInternal(ad)
            }
        }
    }

    override fun showAd(activity: Activity, ad: MaxAppOpenAd, adParams: AdParams, customerData: String, callback: (Boolean, AdErrorType, String) -> Unit) {
        try {
            mdebug("${logTag} - showAd called for unitId=$unitId, isReady=${ad.isReady}")

            // A not-ready ad is rejected before any watchdog or pending callback is set up.
            if (!ad.isReady) {
                callback(false, AdErrorType.ADNotReady, "Ad not ready")
                return
            }

            val startElapsed = SystemClock.elapsedRealtime()
            // Captured by watchdogCallback so the caller's callback runs at most once across hide,
            // display failure, a thrown show call and timeout.
            var handled = false
            var watchdogJob: Job? = null

            // Create a special callback that will be used by watchdog
            val watchdogCallback: (Boolean, AdErrorType, String?) -> Unit = { isSuccess, error, message ->
                if (!handled) {
                    handled = true

                    watchdogJob?.cancel()
                    pendingShowCallback = null

                    // Clears the base class's showing flag before handing the result back to the
                    // caller.
                    isShowing().set(false)

                    // Call the original callback
                    callback(isSuccess, error, message ?: "")
                }
            }

            // Store the watchdog callback
            pendingShowCallback = watchdogCallback

            // If no SDK event ends the show within 200000 ms (200 s), the show is reported as a
            // success.
            watchdogJob = scope.launch {
                val timeoutMs = 200000L
                delay(timeoutMs)

                // A null value means a hide or a failure has already handled this show.
                if (pendingShowCallback != null) {
                    // time since the show started
                    val elapsed = SystemClock.elapsedRealtime() - startElapsed
                    mdebug("${logTag} - Watchdog triggered after ${elapsed}ms")

                    watchdogCallback(true, AdErrorType.NoError, "Ad showing but onAdHidden not called within ${timeoutMs / 1000} seconds")
                }
            }

            try {
                ad.showAd(adParams.placement, customerData)
            } catch (t: Throwable) {
                mdebug("${logTag} - showAd threw exception: ${t.message}")
                // A synchronous throw from the SDK is reported as a mediation error through the
                // one-shot callback.
                watchdogCallback(false, AdErrorType.MediationError, t.message ?: "Show failed")
            }
        } catch (e: Throwable) {
            // Catches errors from the setup steps themselves. It clears the pending callback and
            // the showing flag, then reports an internal error directly.
            e.printStackTrace()
            pendingShowCallback = null
            isShowing().set(false)
            callback(false, AdErrorType.InternalError, e.message ?: "Unknown")
        }
    }

    /**
     * All errors are swallowed here, and destroy has its own runCatching so a failure to detach
     * the listeners does not stop it. A null ad is ignored.
     */
    override fun clearAdInternal(ad: MaxAppOpenAd?) {
        runCatching {
            ad?.setListener(null)
            ad?.setRevenueListener(null)
            ad?.runCatching { destroy() }
        }
    }
}
