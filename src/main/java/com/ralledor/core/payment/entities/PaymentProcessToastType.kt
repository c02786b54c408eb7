package com.ralledor.core.payment.entities

/**
 * The notices the payment handler may show during a purchase.
 */
enum class PaymentProcessToastType {
    PENDING,
    VERIFY_FAILED,
    DELIVERY_FAILED
}
