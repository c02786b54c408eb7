/*
 * Base for in-app billing handlers, supplying shared state and the blocking dialogs that ask the
 * user to retry or acknowledge a purchase problem. Subclasses provide the PaymentHandlerInterface
 * operations not defined here. startPurchase only returns startPurchasePromise, so a subclass must
 * assign that promise before startPurchase is called. Each dialog helper takes the caller's
 * Promise<Unit> and settles it from the button tapped: it resolves for retry or OK and rejects
 * with "User cancel" for close.
 */
package com.ralledor.sdk.billing.service

import android.app.AlertDialog
import android.view.View
import android.widget.TextView
import com.ralledor.core.logging.mdebug
import com.ralledor.core.payment.PaymentHandlerInterface
import com.ralledor.core.payment.entities.PayOrder
import com.ralledor.core.payment.entities.ProductInfo
import com.ralledor.core.utils.Promise
import com.ralledor.core.utils.PromiseInterface
import com.ralledor.sdk.R
import com.ralledor.sdk.common.core.runtime.ActivityUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

abstract class InAppBillingAbstract: PaymentHandlerInterface {

    /**
     * Mutable map of ProductInfo keyed by String, open to callers and subclasses.
     */
    val productCacheInfo: MutableMap<String, ProductInfo> = mutableMapOf()

    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException;
     * isStartPurchaseInitialized lets callers check first.
     */
    lateinit var startPurchasePromise: Promise<PayOrder>

    fun isStartPurchaseInitialized() = ::startPurchasePromise.isInitialized

    /**
     * Empty by default; subclasses may override it.
     */
    open fun onAppStart(){}

    private fun replaceOrderText(textId: Int, orderText: String): String{
        val text = ActivityUtil.currentActivity.getString(textId)
        return if(text.contains("XXXX"))
            text.replace("XXXX", orderText)
        else
            text
    }

    // A closeText of 0 hides the close button
    private fun showDialog(retryClick: (AlertDialog) -> Unit, closeClick: (AlertDialog) -> Unit, retryText: Int, closeText: Int, contentText: Int){
        mdebug("Billing showDialog ${ActivityUtil.currentActivity}")

        // The dialog is built on the main dispatcher, so callers on any thread can use showDialog;
        // the launch is not awaited, so showDialog returns before the dialog appears.
        CoroutineScope(Dispatchers.Main).launch {
            val dialog   = AlertDialog.Builder(ActivityUtil.currentActivity).create()
            dialog.show ()
            // The custom layout is set after show(), because AlertDialog installs its own content
            // when first shown and would replace an earlier setContentView.
            dialog.setContentView (R.layout.common_dialog_notitle)
            // With touch-outside and back cancellation off, the buttons are the user's only way to
            // close the dialog.
            dialog.setCanceledOnTouchOutside (false)
            dialog.setCancelable (false)

            // Retry
            val retry: TextView = dialog.findViewById(R.id.common_dialog_notitle_sure)
            retry.text = ActivityUtil.currentActivity.getString(retryText)
            // Each click handler receives the dialog so it can dismiss it itself.
            retry.setOnClickListener { retryClick.invoke(dialog) }

            // Close
            val close: TextView = dialog.findViewById(R.id.common_dialog_notitle_cancel)
            if(closeText == 0){
                close.visibility = View.GONE
            }else {
                close.visibility = View.VISIBLE
                close.text = ActivityUtil.currentActivity.getString(closeText)
                close.setOnClickListener { closeClick.invoke(dialog) }
            }

            // Content
            val content: TextView = dialog.findViewById(R.id.common_dialog_notitle_content)
            content.text = ActivityUtil.currentActivity.getString(contentText)
        }
    }

    /**
     * Shows the order-status error; Try again resolves p and Close rejects it with "User cancel".
     */
    fun checkDelivery(p: Promise<Unit>){
        showDialog({
            it.dismiss()
            p.resolve(Unit)
        },{
            it.dismiss()
            p.reject(Throwable("User cancel"))
        }, R.string.try_again, R.string.close, R.string.order_status_error)
    }

    /**
     * Same choice as checkDelivery, with the verification-failed text.
     */
    fun verifyOrder(p: Promise<Unit>){
        showDialog({
            it.dismiss()
            p.resolve(Unit)
        },{
            it.dismiss()
            p.reject(Throwable("User cancel"))
        }, R.string.try_again, R.string.close, R.string.verification_failed)
    }

    /**
     * Passing 0 as closeText hides Close and leaves its listener unset, so here p can only be
     * resolved, from OK.
     */
    fun pendingNotice(p: Promise<Unit>){
        showDialog({
            it.dismiss()

            p.resolve(Unit)
        },{
            it.dismiss()

            p.reject(Throwable("User cancel"))
        }, R.string.ok, 0, R.string.payment_notice8)
    }

    /**
     * Returns startPurchasePromise without looking at order, so the promise must already be
     * assigned.
     */
    override fun startPurchase(order: PayOrder): PromiseInterface<PayOrder> {
        return startPurchasePromise
    }

}
