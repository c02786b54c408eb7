/*
 * Forwards ad lifecycle events (load, load failure, display, display failure, click, impression,
 * close, reward and paid revenue) to the core SDK's ad event tracker. Each call does nothing when
 * the core, its tracking kit or the tracker is null. Each subclass instance keeps its own state:
 * the current event info, a promise for the ad result, a retry cap of 6 and an atomic loading
 * flag. Only revenue reporting reads the stored event info; every other method takes it as a
 * parameter.
 */
package com.ralledor.sdk.ads

import com.ralledor.core.entities.AdEventInfo
import com.ralledor.core.entities.AdResult
import com.ralledor.core.utils.Promise
import com.ralledor.sdk.common.bridge.AdapterUtil
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.concurrent.atomic.AtomicBoolean

abstract class AdTypeUtils {
    /**
     * onAdRevenuePaid reads this value rather than taking event info as a parameter, so it has to
     * be set before revenue is reported.
     */
    var eventInfo: AdEventInfo? = null
    var promise: Promise<AdResult>? = null
    val maxRetryAttempts = 6
    var isLoading = AtomicBoolean(false)

    fun onAdLoaded(eventInfo: AdEventInfo, attempt: Int, loadingTime: Double) {
        AdapterUtil.sdkCore?.trackingKit?.adEventTracking?.onAdLoaded(eventInfo, attempt, loadingTime)
    }

    fun onAdLoadFailed(
        eventInfo: AdEventInfo,
        attempt: Int,
        errorCode: Int,
        errorMessage: String,
        otherInfo: Map<String, Any>? = null
    ) {
        // The tracker takes attempt after the error code and message, so the order here differs
        // from this method's own parameter list.
        AdapterUtil.sdkCore?.trackingKit?.adEventTracking?.onAdLoadFailed(
            eventInfo,
            errorCode,
            errorMessage,
            attempt,
            otherInfo
        )
    }

    fun onAdDisplayFailed(
        eventInfo: AdEventInfo,
        errorCode: Int,
        errorMessage: String,
        otherInfo: Map<String, Any>? = null
    ) {
        AdapterUtil.sdkCore?.trackingKit?.adEventTracking?.onAdDisplayFailed(
            eventInfo,
            errorCode,
            errorMessage,
            otherInfo
        )
    }

    fun onAdDisplayed(eventInfo: AdEventInfo) {
        AdapterUtil.sdkCore?.trackingKit?.adEventTracking?.onAdDisplayed(eventInfo)
    }

    fun onAdClicked(eventInfo: AdEventInfo, otherInfo: Map<String, Any>? = null) {
        AdapterUtil.sdkCore?.trackingKit?.adEventTracking?.onAdClicked(eventInfo, otherInfo)
    }

    fun onAdImpression(eventInfo: AdEventInfo, otherInfo: Map<String, Any>? = null) {
        AdapterUtil.sdkCore?.trackingKit?.adEventTracking?.onAdImpression(eventInfo, otherInfo)
    }

    fun onAdViewClosed(eventInfo: AdEventInfo, otherInfo: Map<String, Any>? = null) {
        AdapterUtil.sdkCore?.trackingKit?.adEventTracking?.onAdViewClosed(eventInfo, otherInfo)
    }

    fun onAdRewarded(eventInfo: AdEventInfo, rewardAmount: Int, rewardType: String, otherInfo: Map<String, Any>? = null) {
        AdapterUtil.sdkCore?.trackingKit?.adEventTracking?.onAdRewarded(eventInfo, rewardAmount, rewardType, otherInfo)
    }

    fun onAdRevenuePaid(
        revenue: Double,
        currency: String,
        otherInfo: Map<String, Any>? = null,
        firebaseParameter: Map<String, Any>
    ) {
        // When no event info has been stored, the revenue event is dropped without any log.
        eventInfo?.let {
            AdapterUtil.sdkCore?.trackingKit?.adEventTracking?.onAdRevenuePaid(
                it,
                revenue,
                currency,
                otherInfo,
                firebaseParameter
            )
        }
    }

    fun changeRevenue(revenue: Double): BigDecimal {
        // Going through the string keeps the decimal form the Double prints. For example, 0.1
        // becomes 0.100000000000000000, whereas BigDecimal(0.1) would carry the binary tail
        // 0.1000000000000000055511151231257827. HALF_UP only matters past 18 decimal places.
        return BigDecimal(revenue.toString()).setScale(18, RoundingMode.HALF_UP)
    }
}
