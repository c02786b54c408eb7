/*
 * Fallback billing implementation with no store behind it. Each promise-returning operation hands
 * back an already-rejected promise carrying the same message, and the notification-style callbacks
 * do nothing. Callers chaining on these promises therefore reach their failure path at once.
 */
package com.ralledor.sdk.billing.service

import com.ralledor.core.payment.entities.PayOrder
import com.ralledor.core.payment.entities.PaymentEvent
import com.ralledor.core.payment.entities.PaymentProcessToastType
import com.ralledor.core.payment.entities.ProductInfo
import com.ralledor.core.utils.Promise
import com.ralledor.core.utils.PromiseInterface

class InAppBillingDefaultImpl : InAppBillingAbstract() {
    companion object {
        /**
         * Shared text for every rejection, so callers see one message whichever operation they
         * invoked.
         */
        private const val MESSAGE = "No available method was found."
    }

    /**
     * No-op, like promptToast and onProcessEvent below, since there is no purchase flow to finish.
     */
    override fun finishPurchase() {}
    override fun getAppProductInfo(productIdList: List<String>): PromiseInterface<List<ProductInfo>> {
        return Promise.rejectedPromise(Throwable(MESSAGE))
    }

    override fun fillProductInfo(order: PayOrder): PromiseInterface<PayOrder> {
        return Promise.rejectedPromise(Throwable(MESSAGE))
    }

    override fun consumeOrder(order: PayOrder): PromiseInterface<Unit> {
        return Promise.rejectedPromise(Throwable(MESSAGE))
    }

    override fun acknowledgeOrder(order: PayOrder): PromiseInterface<Unit> {
        return Promise.rejectedPromise(Throwable(MESSAGE))
    }

    override fun promptToast(type: PaymentProcessToastType, order: PayOrder) {}
    override fun promoteUserInteraction(
        reason: Throwable,
        order: PayOrder
    ): PromiseInterface<Unit> {
        return Promise.rejectedPromise(Throwable(MESSAGE))
    }

    override fun onProcessEvent(event: PaymentEvent, order: PayOrder) {}
}
