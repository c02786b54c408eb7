/*
 * The store-side state of a purchase, as PurchaseResult reports it.
 */
package com.ralledor.core.payment.entities

import kotlinx.serialization.Serializable

@Serializable
enum class PurchaseStatus {
    PENDING,
    PURCHASED,
    FAILED,
    CANCELLED,
    OTHER
}
