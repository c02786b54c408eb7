package com.ralledor.core.tracking

import com.ralledor.core.EngineInterface
import com.ralledor.core.GlobalState

/**
 * Sends the SDK's and the game's events to the analytics partners through the engine. An event's
 * type (the game's "consumer") holds one bit for each partner that gets it: TD, FIREBASE, ADJUST,
 * FACEBOOK, TIKTOK. Adjust takes an event only under the token that the third-party tokens give
 * its name.
 */
class TrackingKit(private val engine: EngineInterface) {
    val adEventTracking = AdEventTracking()

    fun logEvent(name: String, params: Map<String, Any>? = null, type: Int = TD) {
        val data = params.orEmpty()
        if (type and TD != 0) engine.tdLogEvent(name, data)
        if (type and FIREBASE != 0) engine.firebaseLogEvent(name, data)
        if (type and ADJUST != 0) adjustToken(name)?.let { engine.adjustLogEvent(it, data) }
        if (type and FACEBOOK != 0) engine.facebookLogEvent(name, data)
        if (type and TIKTOK != 0) engine.tiktokLogEvent(name, data)
    }

    fun adjustLogAdRevenue(
        mediationName: String,
        revenue: Double,
        currency: String,
        networkName: String,
        networkPlacement: String,
        unitId: String,
        customerDataStr: String,
    ) = engine.adjustLogAdRevenue(mediationName, revenue, currency, networkName, networkPlacement, unitId, customerDataStr)

    /** A purchase's revenue: the SDK's revenue event always, the partners' revenue only when the server says to report it. */
    fun logRevenue(amount: Double, currency: String, orderId: String, productId: String, isReport: Boolean, isTest: Boolean) {
        logEvent(
            TrackingEventName.SDK_REVENUE,
            mapOf(
                "amount" to amount,
                "currency" to currency,
                "product_id" to productId,
                "revenue_source" to "IAP",
                "is_test" to isTest,
                "order_id" to orderId,
            )
        )
        if (!isReport) return
        adjustToken(TrackingEventName.SDK_REVENUE)?.let { engine.adjustLogRevenue(it, amount, currency, orderId) }
        engine.facebookLogRevenue(amount, currency, orderId)
        engine.firebaseLogRevenue(amount, currency, orderId)
        engine.tiktokLogRevenue(TrackingEventName.SDK_REVENUE, amount, currency, orderId)
    }

    private fun adjustToken(name: String) = GlobalState.thirdPartyTokensHolder.value.adjust[name]?.takeIf { it.isNotEmpty() }

    companion object {
        const val TD = 1
        const val FIREBASE = 2
        const val ADJUST = 4
        const val FACEBOOK = 8
        const val TIKTOK = 16
    }
}
