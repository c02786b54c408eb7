package com.ralledor.core.payment.entities

/**
 * The steps of a purchase, reported to the payment handler as they pass.
 */
enum class PaymentEvent {
    ORDER_PLACED,
    PURCHASED,
    VERIFIED,
    DELIVERED,
    FINISHED
}
