package com.ralledor.core.payment

import com.ralledor.core.payment.entities.PayOrder
import com.ralledor.core.payment.entities.PaymentEvent
import com.ralledor.core.payment.entities.PaymentProcessToastType
import com.ralledor.core.payment.entities.ProductInfo
import com.ralledor.core.utils.PromiseInterface

/**
 * The store side of a purchase, which the core drives: product details, the store's purchase
 * flow, acknowledging and consuming a paid order, and asking the player what to do when a step
 * after the payment fails.
 */
interface PaymentHandlerInterface {
    fun getAppProductInfo(productIdList: List<String>): PromiseInterface<List<ProductInfo>>

    /** Adds the product's price, currency, title and description to the order. */
    fun fillProductInfo(order: PayOrder): PromiseInterface<PayOrder>

    /** Runs the store's purchase flow for the order and settles with it once the store answers. */
    fun startPurchase(order: PayOrder): PromiseInterface<PayOrder>

    fun acknowledgeOrder(order: PayOrder): PromiseInterface<Unit>

    fun consumeOrder(order: PayOrder): PromiseInterface<Unit>

    fun finishPurchase()

    /** Resolves when the player asks to retry after reason, rejects when they give up. */
    fun promoteUserInteraction(reason: Throwable, order: PayOrder): PromiseInterface<Unit>

    fun promptToast(type: PaymentProcessToastType, order: PayOrder)

    fun onProcessEvent(event: PaymentEvent, order: PayOrder)
}
