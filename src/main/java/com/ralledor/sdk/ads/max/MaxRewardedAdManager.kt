/*
 * Loads and shows AppLovin MAX rewarded ads for a single ad unit, on top of a base manager that
 * calls loadOnce for each load attempt and showAd with an instance that has loaded. loadOnce turns
 * the MAX callback-based load into a suspending call that resumes with the instance or with null.
 * The listener it installs stays on the instance afterwards and routes display, click, hide and
 * reward events. showAd stores a one-shot wrapper in pendingShowCallback, which the listener's
 * hide or display-failed handler completes, with a watchdog coroutine as a fallback. The reward
 * and revenue flags are reset on each show and decide whether a closed ad counts as a success.
 */
package com.ralledor.sdk.ads.max

import android.app.Activity
import android.app.Application
import android.os.SystemClock
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.ralledor.core.entities.AdErrorType
import com.ralledor.core.entities.AdMediation
import com.ralledor.core.entities.AdParams
import com.ralledor.core.entities.AdType
import com.ralledor.core.logging.mdebug
import com.ralledor.sdk.common.bridge.AdapterUtil
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * The retry delays are passed to the base manager unchanged, together with the MAX mediation and
 * rewarded type constants.
 */
class MaxRewardedAdManager(
    application: Application,
    private val unitId: String,
    private val initialRetryDelayMs: Long = 1000L,
    private val maxRetryDelayMs: Long = 30000L
) : BaseAdManager<MaxRewardedAd>(application, AdMediation.APPLOVIN_MAX, AdType.REWARDED, unitId, initialRetryDelayMs, maxRetryDelayMs) {
    override val logTag = "[Nova] MaxRewardedAdManager"

    /**
     * showAd sets this, and the listener's onAdHidden or onAdDisplayFailed invokes it and then
     * clears it. While it is null, those events report nothing to a caller.
     */
    @Volatile
    private var pendingShowCallback: ((Boolean, AdErrorType, String?) -> Unit)? = null

    /**
     * onUserRewarded sets this, and showAd resets it. onAdHidden and the watchdog read it to
     * decide success.
     */
    @Volatile
    private var isUserRewarded = AtomicBoolean(false)

    /**
     * The revenue listener sets this only when the reported revenue is above 0.0, so a
     * zero-revenue event leaves it false.
     */
    @Volatile
    private var isHasRevenue = AtomicBoolean(false)

    /**
     * Runs on the main immediate dispatcher. It returns null if getInstance throws, if the load
     * fails, or if setup throws, and it passes attempt through to the load callbacks.
     */
    override suspend fun loadOnce(attempt: Int): MaxRewardedAd? {
        return withContext(Dispatchers.Main.immediate) {
            val instance = try {
                MaxRewardedAd.getInstance(this@MaxRewardedAdManager.unitId, application)
            } catch (e: Throwable) {
                this@MaxRewardedAdManager.loge("MaxRewardedAd.getInstance failed: ${e.message}")
                return@withContext null
            }
            suspendCancellableCoroutine<MaxRewardedAd?> { continuation ->
                val completed = AtomicBoolean(false)
                val startTime = SystemClock.elapsedRealtime()
                // Snapshot of the base's background counter; the difference taken after loading is
                // the background time during this load only.
                val initialBackgroundDuration = backgroundDurationMs
                this@MaxRewardedAdManager.logd("${logTag} - loadOnce called for unitId=$unitId, startedAt=$loadedAt, instance.hashCode=${instance.hashCode()}")
                val listener = object : MaxRewardedAdListener {
                    override fun onAdLoaded(ad: MaxAd) {
                        if (!completed.getAndSet(true)) {
                            if (!continuation.isActive) {
                                return
                            }
                            try {
                                instance.setListener(this)
                            } catch (e: Throwable) {
                            }
                            continuation.resume(instance) {}
                            val endTime = SystemClock.elapsedRealtime()
                            val duration = endTime - startTime
                            // Time spent in background during loading is not counted
                            val backgroundDuration =
                                backgroundDurationMs - initialBackgroundDuration
                            // Example: 5000 ms elapsed with 2000 ms of it in the background gives
                            // 3.0 s. The max call keeps the result from going below 0.0.
                            val cleanDuration = max(0.0, (duration - backgroundDuration) / 1000.0)
                            logd("${logTag} - onAdLoaded for unitId=$unitId, loadTime=${cleanDuration}s")
                            try {
                                onLoadSuccess?.invoke(ad.networkName, attempt, cleanDuration)
                            } catch (e: Throwable) {
                            }
                        }
                    }

                    override fun onAdLoadFailed(
                        adUnitId: String,
                        error: MaxError
                    ) {
                        // Unlike the success path, the failure callback runs before the activity
                        // check, so the failure is reported even if the coroutine is no longer
                        // active.
                        if (!completed.getAndSet(true)) {
                            logd("${logTag} - onAdLoadFailed called for unitId=$unitId, errorCode=${error.code}, errorMessage=${error.message}")
                            try {
                                onLoadFailed?.invoke(error, attempt, error.code, error.message)
                            } catch (e: Throwable) {
                            }
                            if (!continuation.isActive) {
                                return
                            }
                            continuation.resume(null) {}
                        }
                    }

                    override fun onAdDisplayed(ad: MaxAd) {
                        try {
                            onDisplayed?.invoke(ad)
                        } catch (e: Throwable) {
                        }
                    }

                    override fun onAdHidden(ad: MaxAd) {
                        try {
                            onAdClosed?.invoke()
                        } catch (e: Throwable) {
                        }
                        // Closing counts as success if the user was rewarded or if any positive
                        // revenue was recorded. For example, a close with no reward but revenue
                        // 0.01 still reports true with NoError.
                        pendingShowCallback?.invoke(
                            isUserRewarded.get() || isHasRevenue.get(),
                            AdErrorType.NoError,
                            "User closed ad and rewarded=${isUserRewarded.get()} hasRevenue=${isHasRevenue.get()}"
                        )
                        pendingShowCallback = null
                    }

                    override fun onAdClicked(ad: MaxAd) {
                        try {
                            onAdClicked?.invoke()
                        } catch (e: Throwable) {
                        }
                    }

                    override fun onAdDisplayFailed(
                        ad: MaxAd,
                        error: MaxError
                    ) {
                        try {
                            onDisplayFailed?.invoke(ad, error)
                        } catch (e: Throwable) {
                        }
                        // A display failure always reports false with MediationError, and falls
                        // back to "Show failed" when MAX gives no message.
                        pendingShowCallback?.invoke(
                            false,
                            AdErrorType.MediationError,
                            error.message ?: "Show failed"
                        )
                        pendingShowCallback = null
                    }

                    override fun onUserRewarded(
                        ad: MaxAd,
                        reward: MaxReward
                    ) {
                        try {
                            onAdRewarded?.invoke(ad, reward.amount, reward.label ?: "")
                        } catch (e: Throwable) {
                        }
                        isUserRewarded.set(true)
                    }
                }
                // Both listeners are attached before loadAd, so load and revenue events from this
                // load reach them.
                try {
                    instance.setListener(listener)
                    instance.setRevenueListener { maxAd ->
                        try {
                            if (maxAd.revenue > 0.0) {
                                isHasRevenue.set(true)
                            }
                            onAdRevenuePaid?.invoke(maxAd)
                        } catch (e: Throwable) {
                        }
                    }
                    instance.loadAd()
                } catch (e: Throwable) {
                    // A throw during setup resolves the load as null and reports failure with code
                    // -1 and no MaxError.
                    if (!completed.getAndSet(true)) {
                        if (continuation.isActive) {
                            continuation.resume(null) {}
                        }
                        try {
                            onLoadFailed?.invoke(
                                null,
                                attempt,
                                -1,
                                e.message ?: "Ad load failed"
                            )
                        } catch (th: Throwable) {
                        }
                    }
                }
                // Cancellation marks the load completed so late MAX callbacks are ignored, and it
                // detaches the listener from the instance.
                continuation.invokeOnCancellation {
                    completed.set(true)
                    try {
                        instance.setListener(null)
                    } catch (e: Throwable) {
                    }
                }
            }
        }
    }

    /**
     * Reports the outcome through callback. Every path inside the inner logic goes through
     * callbackWrapper, while the outer catch calls callback directly.
     */
    override fun showAd(
        activity: Activity,
        ad: MaxRewardedAd,
        adParams: AdParams,
        customerData: String,
        callback: (Boolean, AdErrorType, String) -> Unit
    ) {
        try {
            mdebug("${logTag} - showAd called for unitId=$unitId, isReady=${ad.isReady()}")
            // An instance that is not ready fails immediately, before the flags are reset or a
            // watchdog is started.
            if (!ad.isReady) {
                callback(false, AdErrorType.ADNotReady, "MaxRewardedAd not ready")
                return
            }
            val startedAt = SystemClock.elapsedRealtime()
            // Clears the previous show's reward and revenue so they cannot make this show look
            // successful.
            isUserRewarded.set(false)
            isHasRevenue.set(false)
            // handled makes the wrapper one-shot across the listener, the watchdog and a
            // synchronous throw. The first caller cancels the watchdog, clears the pending
            // callback and resets the base's showing flag.
            var handled = false
            var watchdog: Job? = null
            val callbackWrapper: (Boolean, AdErrorType, String?) -> Unit = { success, err, msg ->
                if (!handled) {
                    handled = true
                    watchdog?.cancel()
                    pendingShowCallback = null
                    isShowing().set(false)
                    callback(success, err, msg ?: "")
                }
            }
            pendingShowCallback = callbackWrapper
            // watchdog
            watchdog = scope.launch {
                delay(200_000L)
                if (pendingShowCallback != null) {
                    val duration = SystemClock.elapsedRealtime() - startedAt
                    mdebug("${logTag} - Watchdog triggered after ${duration}ms")
                    if (isUserRewarded.get()) {
                        callbackWrapper.invoke(
                            true,
                            AdErrorType.NoError,
                            "Ad rewarded but onAdHidden not called within 200 seconds"
                        )
                    } else if (isHasRevenue.get()) {
                        callbackWrapper.invoke(
                            true,
                            AdErrorType.NoError,
                            "Ad not rewarded but has revenue within 200 seconds"
                        )
                    } else {
                        callbackWrapper.invoke(
                            false,
                            AdErrorType.InternalError,
                            "Ad Display Timeout (Watchdog)"
                        )
                    }
                }
            }
            try {
                // The placement comes from adParams. The activity passed is
                // AdapterUtil.currentActivity, and customerData is forwarded as-is.
                ad.showAd(adParams.placement, customerData, AdapterUtil.currentActivity)
            } catch (t: Throwable) {
                t.printStackTrace()
                // A synchronous throw from showAd reports MediationError through the wrapper,
                // which also cancels the watchdog.
                callbackWrapper(
                    false,
                    AdErrorType.MediationError,
                    "Show Ad failed: ${t.message ?: "Unknown"}"
                )
            }
        } catch (t: Throwable) {
            // Failures outside the inner try bypass the wrapper, so the showing flag is reset here
            // directly before reporting InternalError.
            t.printStackTrace()
            isShowing().set(false)
            callback(false, AdErrorType.InternalError, "Show Ad fa sheng yichang")
        }
    }

    /**
     * A null ad does nothing. Both listeners are detached before destroy so no further events
     * reach this manager, and any errors are swallowed.
     */
    override fun clearAdInternal(ad: MaxRewardedAd?) {
        try {
            ad?.setListener(null)
            ad?.setRevenueListener(null)
            try {
                ad?.destroy()
            } catch (e: Throwable) {
            }
        } catch (e: Throwable) {
        }
    }
}
