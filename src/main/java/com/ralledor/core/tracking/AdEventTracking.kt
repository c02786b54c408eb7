/*
 * Turns ad lifecycle callbacks into tracking events: each public method builds its own fields and
 * passes them to reportEvent, which adds the ad's mediation, type, unit, placements, time since
 * start, and the role's level and VIP level before logging through GlobalState.trackingKit.
 * onAdRevenuePaid does more in a fixed order: it logs a revenue event, updates a running total,
 * sends Firebase impression events, runs each threshold accumulator, may call the Facebook and
 * mediation revenue loggers, and records revenue for tiers. The running total and accumulators
 * live in GlobalState.keyValueCache, so they carry over between calls.
 */
package com.ralledor.core.tracking

import com.ralledor.core.CommonUtils
import com.ralledor.core.GlobalState
import com.ralledor.core.entities.AdEventInfo
import com.ralledor.core.entities.AdMediation
import com.ralledor.core.entities.AdType
import com.ralledor.core.logging.mdebug
import com.ralledor.core.utils.TierUtil
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.roundToInt

class AdEventTracking {
    
    fun onAdStartLoad(eventInfo: AdEventInfo) {
        // start_time is a seconds timestamp; reportEvent computes stay_time from the event info's
        // own startTime, which this method does not set.
        reportEvent(TrackingEventName.AD_START_LOAD, eventInfo, mapOf("start_time" to CommonUtils.nowSeconds()))
    }

    fun onAdLoaded(eventInfo: AdEventInfo, retryAttempt: Int, loadingTime: Double = 0.0) {
        reportEvent(
            TrackingEventName.AD_LOADED,
            eventInfo,
            mapOf(
                "retry_count" to retryAttempt,
                "loading_time" to loadingTime,
            )
        )
    }

    fun onAdLoadFailed(eventInfo: AdEventInfo, errorCode: Int, errorMessage: String, retryAttempt: Int, otherInfo: Map<String, Any>? = null) {
        // The error code, message and retry count come after otherInfo in the map sum, so they
        // replace any same-named otherInfo keys; reportEvent's fixed fields then replace both.
        reportEvent(
            TrackingEventName.AD_LOAD_FAIL,
            eventInfo,
            (otherInfo ?: emptyMap()) + mapOf(
                TrackingEventParameter.AD_ERROR_CODE to errorCode,
                TrackingEventParameter.AD_ERROR_MESSAGE to errorMessage,
                "retry_count" to retryAttempt,
            )
        )
    }

    fun onAdDisplayed(eventInfo: AdEventInfo) {
        reportEvent(TrackingEventName.AD_DISPLAYED, eventInfo, emptyMap<String, Any>())
    }

    fun onAdDisplayFailed(eventInfo: AdEventInfo, errorCode: Int, errorMessage: String, otherInfo: Map<String, Any>? = null) {
        reportEvent(
            TrackingEventName.AD_DISPLAYED_FAIL,
            eventInfo,
            (otherInfo ?: emptyMap()) + mapOf(
                TrackingEventParameter.AD_ERROR_CODE to errorCode,
                TrackingEventParameter.AD_ERROR_MESSAGE to errorMessage,
            )
        )
    }

    fun onAdClicked(eventInfo: AdEventInfo, otherInfo: Map<String, Any>? = null) {
        reportEvent(TrackingEventName.AD_CLICKED, eventInfo, otherInfo ?: emptyMap())
    }

    /**
     * Each threshold keeps its own accumulator in the key-value cache, so one payment can trigger several
     * Total_Ads_Revenue_* events. They are processed in this order, and 0.01 must stay in the list
     * for the legacy cache migration and the Facebook report.
     */
    val revenueThresholds = listOf(0.01, 0.05, 0.1, 0.3, 0.5, 0.7, 0.9)

    fun onAdRevenuePaid(
        eventInfo: AdEventInfo,
        revenue: Double,
        currency: String,
        otherInfo: Map<String, Any>? = null,
        firebaseParameters: Map<String, Any>
    ) {
        // Revenue with no network name is dropped entirely: no revenue event, no running total, no
        // threshold or tier update.
        if (eventInfo.adNetworkName.isEmpty()) return;
        
        GlobalState.trackingKit.logEvent(TrackingEventName.SDK_REVENUE,
            mapOf(
                "amount" to revenue,
                "currency" to currency,
                "product_id" to eventInfo.unitId,
                "product_id_to_usd" to revenue,
                "revenue_source" to "IAA",
                "is_test" to false,
                "order_id" to "",
            )
        )

        val store = GlobalState.keyValueCache
        // An unparseable stored total counts as 0; the new total is saved before the revenue event
        // so that event carries it, e.g. stored 2.0 plus 0.5 reports 2.5.
        val totalRevenue = store.get("history_total_ad_revenue").toDoubleOrNull() ?: 0.0
        val newTotalRevenue = totalRevenue + revenue
        store.put("history_total_ad_revenue", newTotalRevenue.toString())

        reportEvent(
            TrackingEventName.AD_REVENUE_PAID, eventInfo,
            (otherInfo ?: emptyMap()) + mapOf(
                TrackingEventParameter.AD_REVENUE to revenue,
                TrackingEventParameter.AD_REVENUE_CURRENCY to currency,
                "customerDataStr" to eventInfo.customerDataStr,
                "history_total_ad_revenue" to newTotalRevenue
            )
        )

        reportEventToFirebase(eventInfo.mediation, revenue, firebaseParameters)

        if (revenue > 0) {
            // Only positive revenue reaches this call; APPLOVIN_MAX gets its own event name and
            // every other mediation uses the AdMob one.
            GlobalState.trackingKit.adjustLogAdRevenue(
                if (eventInfo.mediation == AdMediation.APPLOVIN_MAX) TrackingEventName.APPLOVIN_REVENUE_PAID else TrackingEventName.ADMOB_REVENUE_PAID,
                revenue, currency, eventInfo.adNetworkName, eventInfo.adNetworkPlacement, eventInfo.unitId, eventInfo.customerDataStr
            )
        }
        
        // Record ad revenue for tier tracking
        TierUtil.recordAdRevenue(eventInfo.mediation, eventInfo.type, revenue)
    }

    /**
     * Adds revenue to this threshold's accumulator and, once the sum reaches the threshold, logs
     * Total_Ads_Revenue_ plus the suffix with the sum as value and resets the accumulator to 0, so
     * the part above the threshold is not carried forward. Example with the 0.01 and 0.1
     * accumulators at 0: a 0.06 payment fires the 0.01 event with value 0.06 and stores 0.06 for
     * 0.1; a later 0.05 brings 0.1 to 0.11 and fires it.
     */
    private fun processRevenueForThreshold(revenue: Double, threshold: Double, firebaseParameters: Map<String, Any>) {
        val suffix = formatThresholdForEventName(threshold)
        val cacheKey = "TaichiTroasCache_$suffix"

        val store = GlobalState.keyValueCache
        var previousRevenue = store.get(cacheKey).toDoubleOrNull() ?: 0.0

        // Backward-compat: migrate old generic cache value into 0.01 threshold
        if (threshold == 0.01 && previousRevenue == 0.0) {
            // This only runs while the 0.01 accumulator reads 0, and writing "0" to the legacy key
            // below makes later reads skip it, so a legacy value is folded in once.
            val oldCache = store.get("TaichiTroasCache")
            if (oldCache.isNotEmpty()) {
                val oldValue = oldCache.toDoubleOrNull() ?: 0.0
                if (oldValue > 0) {
                    mdebug("Migrating old cache value $oldValue for threshold 0.01")
                    // Clear legacy key
                    store.put("TaichiTroasCache", "0")
                    previousRevenue = oldValue
                }
            }
        }

        // Summing through decimal strings avoids binary drift, e.g. 0.1 plus 0.2 gives 0.3 rather
        // than 0.30000000000000004; the 18-digit scale is then narrowed back to a Double.
        val newRevenue = BigDecimal(previousRevenue.toString())
            .add(BigDecimal(revenue.toString()))
            .setScale(18, RoundingMode.HALF_UP)
            .toDouble()

        mdebug("Threshold: $threshold, Key: $cacheKey, Previous: $previousRevenue, New: $newRevenue, Revenue: $revenue")
        
        // The comparison is inclusive, so an accumulator landing exactly on the threshold fires.
        if (newRevenue >= threshold) {
            // Report the accumulated revenue to Facebook when the 0.01 threshold is reached
            if (threshold == 0.01) {
                reportEventToFacebook(newRevenue)
            }
            
            // The accumulated sum replaces any value key already in firebaseParameters.
            val parameters = firebaseParameters + mapOf("value" to newRevenue)
            val eventName = TrackingEventName.AD_TOTAL_REVENUE_FIREBASE + suffix
            GlobalState.trackingKit.logEvent(eventName, parameters, type = TrackingKit.FIREBASE)
            store.put(cacheKey, "0")
        } else {
            store.put(cacheKey, newRevenue.toString())
        }
    }

    private fun formatThresholdForEventName(threshold: Double): String {
        // Rounding absorbs float error in the multiply: 0.3 * 100 is 30.000000000000004 and
        // becomes 30, padded to "030"; 0.01 gives "001".
        val percentage = (threshold * 100).roundToInt()
        return percentage.toString().padStart(3, '0')
    }

    private fun reportEventToFirebase(mediation: AdMediation, revenue: Double, firebaseParameters: Map<String, Any>) {
        // ad_impression is sent only for APPLOVIN_MAX and IRON_SOURCE, Ad_Impression_Revenue for
        // every mediation; thresholds then run in list order with the same revenue.
        if (mediation == AdMediation.APPLOVIN_MAX || mediation == AdMediation.IRON_SOURCE) {
            GlobalState.trackingKit.logEvent(TrackingEventName.AD_IMPRESSION_FIREBASE, firebaseParameters, type = TrackingKit.FIREBASE)
        }
        GlobalState.trackingKit.logEvent(TrackingEventName.AD_IMPRESSION_REVENUE_FIREBASE, firebaseParameters, type = TrackingKit.FIREBASE)

        for (threshold in revenueThresholds) {
            processRevenueForThreshold(revenue, threshold, firebaseParameters)
        }
    }

    private fun reportEventToFacebook(revenue: Double) {
        if (revenue > 0) {
            // Needs a non-empty sdkAdRevenue entry among the Facebook tokens; the amount is
            // labelled USD whatever currency onAdRevenuePaid received, and a null engine skips the
            // call.
            val sdkAdRevenue = GlobalState.thirdPartyTokensHolder.value.facebook["sdkAdRevenue"];
            if (!sdkAdRevenue.isNullOrEmpty()) {
                try {
                    GlobalState.engine?.facebookLogAdRevenue(revenue, "USD")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    fun onAdImpression(eventInfo: AdEventInfo, otherInfo: Map<String, Any>? = null) {
       reportEvent(TrackingEventName.AD_IMPRESSION, eventInfo, otherInfo ?: emptyMap())
    }

    fun onAdViewClosed(eventInfo: AdEventInfo, otherInfo: Map<String, Any>? = null) {
        reportEvent(TrackingEventName.AD_HIDDEN, eventInfo, otherInfo ?: emptyMap<String, Any>())
    }

    fun onAdRewarded(eventInfo: AdEventInfo, rewardAmount: Int, rewardType: String, otherInfo: Map<String, Any>? = null) {
        // As with revenue, no network name means no reward event and no counter increment.
        if (eventInfo.adNetworkName.isEmpty()) return;
        
        reportEvent(
            TrackingEventName.AD_USER_REWARDED, eventInfo,
            (otherInfo ?: emptyMap()) + mapOf(
                TrackingEventParameter.AD_REWARD_AMOUNT to rewardAmount,
                TrackingEventParameter.AD_REWARD_TYPE to rewardType
            )
        )
        trackUserAdd(TrackingEventParameter.AD_TOTAL_REWARDED)
    }

    fun onGameRequest(mediation: AdMediation, adType: AdType, adUnitName: String, placement: String, extensionParam: String) {
        // The third constructor argument is passed empty; the game's adUnitName travels separately
        // as ad_unit_name.
        val eventInfo = AdEventInfo(mediation, adType, "")
        eventInfo.gamePlacement = placement
        reportEvent(TrackingEventName.AD_SHOW_REQUEST, eventInfo, mapOf(
            TrackingEventParameter.AD_UNIT_NAME to adUnitName,
            TrackingEventParameter.AD_GAME_EXT to extensionParam)
        )
        trackUserAdd(TrackingEventParameter.AD_TOTAL_REQUEST)
    }

    fun onGameRequestResult(eventInfo: AdEventInfo, errorCode: String, errorMessage: String) {
        // errorCode is a String here and goes under error_name, not error_code as in the load and
        // display failures.
        reportEvent(TrackingEventName.AD_SHOW_REQUEST_RESULT, eventInfo, mapOf(
            TrackingEventParameter.AD_ERROR_NAME to errorCode,
            TrackingEventParameter.AD_ERROR_MESSAGE to errorMessage)
        )
    }

    private fun reportEvent(eventName: String, eventInfo: AdEventInfo, params: Map<String, Any>) {
        // stay_time is seconds since eventInfo.startTime, or 0 when startTime is not positive.
        var stayTime = 0L

        if (eventInfo.startTime > 0) { 
            stayTime = CommonUtils.nowSeconds() - eventInfo.startTime
        }

        // The fixed fields are added after params, so on a key clash they replace the caller's
        // value; with no game role, level and vip_level are reported as 0.
        val dataTrack = params + mapOf(
            TrackingEventParameter.AD_MEDIATION to eventInfo.mediation.platform,
            TrackingEventParameter.AD_TYPE to eventInfo.type.name,
            TrackingEventParameter.AD_UNIT_ID to eventInfo.unitId,
            TrackingEventParameter.AD_GAME_PLACEMENT to eventInfo.gamePlacement,
            TrackingEventParameter.AD_STAY_TIME to stayTime,
            TrackingEventParameter.AD_NETWORK_NAME to eventInfo.adNetworkName,
            TrackingEventParameter.AD_NETWORK_PLACEMENT to eventInfo.adNetworkPlacement,
            TrackingEventParameter.LEVEL to (GlobalState.gameRole?.level ?: 0),
            TrackingEventParameter.VIP_LEVEL to (GlobalState.gameRole?.vipLevel ?: 0)
        )

        // TD is used here, while the Firebase-named events pass FIREBASE.
        GlobalState.trackingKit.logEvent(eventName, dataTrack, TrackingKit.TD)
    }

    private fun trackUserAdd(name: String, value: Int = 1) {
        // A null engine makes this a no-op; otherwise value, 1 by default, is added to the named
        // counter.
        GlobalState.engine?.trackUserAdd(mapOf(name to value))
    }

}
