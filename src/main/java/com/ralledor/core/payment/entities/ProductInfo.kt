package com.ralledor.core.payment.entities

/**
 * A store product with its localised title, description and price; amount is the price in major
 * units of currency.
 */
data class ProductInfo(
    val productId: String,
    var title: String = "",
    var description: String = "",
    var currency: String = "",
    var price: String = "",
    var amount: Double = 0.0,
) {
    /**
     * The same rule as PayOrder.isSubs.
     */
    val isSubs: Boolean
        get() = PayOrder(productId).isSubs
}
