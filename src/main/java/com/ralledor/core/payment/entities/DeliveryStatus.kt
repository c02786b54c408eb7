package com.ralledor.core.payment.entities

import kotlinx.serialization.Serializable

/**
 * Whether the server has handed the goods of an order to the role.
 */
@Serializable
enum class DeliveryStatus {
    PENDING,
    DELIVERED,
    FAILED
}
