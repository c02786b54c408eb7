/*
 * Loads and shows AdMob rewarded ads through hooks and state inherited from BaseAdManager.
 * loadOnce turns RewardedAd.load into a suspending call that resumes exactly once, with the ad or
 * with null, from whichever of success, failure or a thrown exception comes first. attachCallbacks
 * sends full-screen, click, impression and paid events to the inherited on* hooks. showAd installs
 * a one-shot pendingShowCallback, which the reward listener, a dismissal or a show failure
 * completes. The dismissal and failure paths only reach the caller if attachCallbacks was run on
 * the ad, and clearAdInternal drops any result still pending.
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
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions
import com.ralledor.core.entities.AdErrorType
import com.ralledor.core.entities.AdMediation
import com.ralledor.core.entities.AdParams
import com.ralledor.core.entities.AdType
import com.ralledor.sdk.common.bridge.AdapterUtil
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.math.max
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The default TTL of 3,600,000 ms is one hour.
 */
class RewardedAdManager(
    application: Application,
    unitId: String,
    adTtlMs: Long = 3_600_000L
) : BaseAdManager<RewardedAd>(
    application = application,
    mediation = AdMediation.ADMOB,
    adType = AdType.REWARDED,
    unitId = unitId,
    adTtlMs = adTtlMs
) {

    override val logTag = "RewardedAdManager"

    private var currentShowingAd: RewardedAd? = null

    /**
     * Volatile so that a value written by showAd or clearAdInternal is visible to SDK callbacks
     * running on other threads.
     */
    @Volatile
    private var pendingShowCallback: ((hasReward: Boolean, error: AdErrorType, msg: String) -> Unit)? = null

    /**
     * Suspends until the first load outcome arrives; a failure or an exception yields null rather
     * than throwing.
     */
    override suspend fun loadOnce(attempt: Int): RewardedAd? = suspendCancellableCoroutine { cont ->
        val done = AtomicBoolean(false)
        // Capturing both clocks at the start lets the success path subtract the time the app spent
        // in the background from the latency.
        val startElapsed = SystemClock.elapsedRealtime()
        val startBg = backgroundDurationMs
        try {
            val request = AdRequest.Builder().build()
            RewardedAd.load(application, unitId, request, object : RewardedAdLoadCallback() {
                override fun onAdLoaded(ad: RewardedAd) {
                    // getAndSet makes only the first outcome count, so a late callback, or one
                    // that arrives after cancellation, is ignored.
                    if (done.getAndSet(true)) return
                    if (cont.isActive) {
                        cont.resume(ad)
                        runCatching {
                            // Load latency excluding time spent in background
                            val nowElapsed = SystemClock.elapsedRealtime()
                            val nowBg = backgroundDurationMs
                            // Worked example: 5000 ms pass in total and the background duration
                            // grows by 3000 ms, so adjusted is 2000 and latencySec is 2.0. max
                            // keeps the result from going below zero.
                            val adjusted = (nowElapsed - startElapsed) - (nowBg - startBg)
                            val latencySec = max(0.0, adjusted / 1000.0)
                            val net = ad.responseInfo.loadedAdapterResponseInfo?.adSourceName ?: ""
                            onLoadSuccess?.invoke(net, attempt, latencySec)
                        }
                    }
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    if (done.getAndSet(true)) return
                    if (cont.isActive) cont.resume(null)
                    runCatching { onLoadFailed?.invoke(attempt, error.code, error.message) }
                }
            })
        } catch (t: Throwable) {
            if (!done.getAndSet(true)) {
                if (cont.isActive) cont.resume(null)
                // An exception thrown while starting the load is reported with code -1.
                runCatching { onLoadFailed?.invoke(attempt, -1, t.message) }
            }
        }
        // Marks the load done on cancellation, so a later SDK callback neither resumes the
        // coroutine nor reports.
        cont.invokeOnCancellation { done.set(true) }
    }


    override fun showAd(
        activity: Activity,
        ad: RewardedAd,
        adParams: AdParams,
        customerData: String,
        callback: (hasReward: Boolean, error: AdErrorType, msg: String) -> Unit
    ) {
        currentShowingAd = ad;
        if (ad == null) {
            logd("showAd failed: ad not loaded")
            callback(false, AdErrorType.ADNotReady, "Ad not loaded")
            return
        }
        // Lets the caller receive at most one result. If the reward fires and the user then
        // dismisses, true is delivered and the later false is dropped.
        val invoked = AtomicBoolean(false)
        pendingShowCallback = { hasReward, error, msg ->
            if (!invoked.getAndSet(true)) {
                callback(hasReward, error, msg)
            }
        }
        try {
            eventInfo?.also {
                it.adNetworkName = ad.responseInfo.loadedAdapterResponseInfo?.adSourceName ?: ""
                it.adNetworkPlacement = ""
            }
            val options = ServerSideVerificationOptions.Builder()
                .setCustomData(customerData)
                .setUserId(AdapterUtil.sdkCore?.currentGameRole?.roleId ?: "")
                .build()

            currentShowingAd?.setServerSideVerificationOptions(options)
            // The reward listener reports success but leaves pendingShowCallback set, so the
            // dismissal callback still clears it.
            currentShowingAd?.show(activity) { reward: RewardItem ->
                runCatching { onAdRewarded?.invoke(reward.amount, reward.type) }
                pendingShowCallback?.invoke(true, AdErrorType.NoError, "User earned the reward")
            }
        } catch (t: Throwable) {
            Log.e(logTag, "showAd exception: ${t.message}")
            // On an exception the caller gets InternalError and the pending callback is discarded.
            pendingShowCallback?.invoke(false, AdErrorType.InternalError, t.message ?: "Unknown error")
            pendingShowCallback = null
        }
    }

    override fun attachCallbacks(ad: RewardedAd) {
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() {
                runCatching {
                    eventInfo?.also {
                        it.adNetworkName = ad.responseInfo.loadedAdapterResponseInfo?.adSourceName ?: ""
                        it.adNetworkPlacement = ""
                    }
                    onDisplayed?.invoke()
                }
            }

            override fun onAdDismissedFullScreenContent() {
                runCatching { onAdClosed?.invoke() }
                // After a reward this call is swallowed by the invoked flag. Without a reward it
                // reports a close with NoError.
                pendingShowCallback?.invoke(false, AdErrorType.NoError, "User closed ad without reward")
                pendingShowCallback = null
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                runCatching { onDisplayFailed?.invoke(adError) }
                // Show failures are reported to the caller as MediationError, carrying the SDK's
                // message.
                pendingShowCallback?.invoke(false, AdErrorType.MediationError, adError.message)
                pendingShowCallback = null
            }

            override fun onAdClicked() {
                runCatching { onAdClicked?.invoke() }
            }

            override fun onAdImpression() {
                eventInfo?.also {
                    it.adNetworkName = ad.responseInfo.loadedAdapterResponseInfo?.adSourceName ?: ""
                    it.adNetworkPlacement = ""
                }
                runCatching { onAdImpression?.invoke() }
            }
        }
        // Refreshes the network name before the revenue hook runs, so the paid event carries the
        // adapter that served the ad.
        ad.setOnPaidEventListener { adValue ->
            runCatching { eventInfo?.also {
                it.adNetworkName = ad.responseInfo.loadedAdapterResponseInfo?.adSourceName ?: ""
                it.adNetworkPlacement = ""
            }
                onAdRevenuePaid?.invoke(adValue) }
        }
    }

    override fun clearAdInternal(ad: RewardedAd?) {
        // Dropping the pending callback means a late SDK event cannot deliver a result for an ad
        // that has been cleared.
        pendingShowCallback = null
        runCatching {
            ad?.fullScreenContentCallback = null
            ad?.onPaidEventListener = null
        }
    }

    override fun canClearWhileShowing(): Boolean = false

    // ===== Public APIs =====
    fun reload() = ensureLoaded()
    override fun shutdown() = super.shutdown()
}
