package com.ralledor.core.payment.entities

/**
 * The step of a purchase at which the game is answered.
 */
enum class PurchaseEvent {
    DELIVERED
}
