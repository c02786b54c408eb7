package com.ralledor.core.payment.entities

/**
 * What the game learns of a purchase.
 */
data class PurchaseResult(
    val orderId: String,
    val productId: String = "",
    val purchaseStatus: PurchaseStatus = PurchaseStatus.PENDING,
    val deliveryStatus: DeliveryStatus = DeliveryStatus.PENDING,
)
