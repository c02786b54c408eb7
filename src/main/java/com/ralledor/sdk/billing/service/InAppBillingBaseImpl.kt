/*
 * Delegates each PaymentHandlerInterface call to the in-app handler from
 * BillingManager.getInstance, which it fetches lazily. Only getAppProductInfo and startPurchase
 * fetch the handler, and they turn a lookup failure into a rejected promise. Until one of them
 * succeeds, finishPurchase and onProcessEvent do nothing. The remaining methods use billing
 * directly, so they expect one of those two fetching calls to have run first.
 */
package com.ralledor.sdk.billing.service

import com.ralledor.core.logging.mdebug
import com.ralledor.core.payment.PaymentHandlerInterface
import com.ralledor.core.payment.entities.PayOrder
import com.ralledor.core.payment.entities.PaymentEvent
import com.ralledor.core.payment.entities.PaymentProcessToastType
import com.ralledor.core.payment.entities.ProductInfo
import com.ralledor.core.utils.Promise
import com.ralledor.core.utils.PromiseInterface
import com.ralledor.sdk.billing.BillingManager

open class InAppBillingBaseImpl : PaymentHandlerInterface {

    /**
     * Set by the first successful getAppProductInfo or startPurchase; because getInstance caches
     * its result, every instance of this class ends up sharing one handler.
     */
    private lateinit var billing: InAppBillingAbstract

    /**
     * Using billing before it is set throws UninitializedPropertyAccessException, here and in
     * consumeOrder, fillProductInfo, promoteUserInteraction and promptToast.
     */
    override fun acknowledgeOrder(order: PayOrder): PromiseInterface<Unit> {
        return billing.acknowledgeOrder(order)
    }

    override fun consumeOrder(order: PayOrder): PromiseInterface<Unit> {
        return billing.consumeOrder(order)
    }

    override fun fillProductInfo(order: PayOrder): PromiseInterface<PayOrder> {
        return billing.fillProductInfo(order)
    }

    override fun finishPurchase() {
        // Nothing can be finished before a handler has been fetched.
        if(!this::billing.isInitialized){
            return
        }
        billing.finishPurchase()
    }

    override fun getAppProductInfo(productIdList: List<String>): PromiseInterface<List<ProductInfo>> {
        if(!this::billing.isInitialized){
            try {
                this.billing        = BillingManager.getInstance()
            }catch (ex: Exception){
                ex.printStackTrace()

                // A lookup failure is handed back as a rejected promise, as in startPurchase.
                return Promise<List<ProductInfo>>().apply {
                    this.reject(ex)
                }
            }
        }
        return billing.getAppProductInfo(productIdList)
    }

    override fun onProcessEvent(event: PaymentEvent, order: PayOrder) {
        // Events that arrive before the handler exists are dropped.
        if(!this::billing.isInitialized){
            return
        }
        billing.onProcessEvent(event, order)
    }

    override fun promoteUserInteraction(reason: Throwable, order: PayOrder): PromiseInterface<Unit> {
        return billing.promoteUserInteraction(reason , order)
    }

    override fun promptToast(type: PaymentProcessToastType, order: PayOrder) {
        return billing.promptToast(type , order)
    }

    override fun startPurchase(order: PayOrder): PromiseInterface<PayOrder> {
        mdebug("Don't do this BaseBilling -》 startPurchase（）")
        // This is the same lazy fetch as in getAppProductInfo: an exception from getInstance, such
        // as one for an unsupported sCode, comes back as a rejected promise instead of
        // propagating.
        if(!this::billing.isInitialized){
            try {
                this.billing    = BillingManager.getInstance()
            }catch (ex: Exception){
                ex.printStackTrace()

                return Promise<PayOrder>().apply {
                    this.reject(ex)
                }
            }
        }

        if(!this::billing.isInitialized){
            return Promise<PayOrder>().apply {
                this.reject(Throwable("Not support."))
            }
        }

        mdebug("billing -> startPurchase $billing")
        return billing.startPurchase(order)
    }
}
