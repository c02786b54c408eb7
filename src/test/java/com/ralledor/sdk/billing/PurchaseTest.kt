/*
 * Checks NovaKit purchases and catalogue requests against one backend shared by the whole class,
 * started with the class and stopped after its last test. Before each test the SDK starts with the
 * google store code, signs in a device player, sets a role and waits until the backend lists that
 * role. buy opens the payment screen the purchase started, and payingStore puts a store that
 * always pays into the payment handler. storeVerdict decides the backend's answer for each token,
 * and settle pumps the main looper until a probe yields a value.
 */
package com.ralledor.sdk.billing

import android.app.Activity
import android.os.Looper
import android.provider.Settings
import android.view.View
import com.android.billingclient.api.BillingClient
import com.ralledor.core.GlobalState
import com.ralledor.core.entities.DeviceVerifiedCredentials
import com.ralledor.core.entities.GameRole
import com.ralledor.core.entities.Platform
import com.ralledor.core.entities.ServerType
import com.ralledor.core.payment.entities.DeliveryStatus
import com.ralledor.core.payment.entities.PayOrder
import com.ralledor.core.payment.entities.PaymentEvent
import com.ralledor.core.payment.entities.PaymentProcessToastType
import com.ralledor.core.payment.entities.PurchaseResult
import com.ralledor.core.payment.entities.PurchaseStatus
import com.ralledor.core.payment.reasons.VerifyOrderFailReason
import com.ralledor.core.utils.Promise
import com.ralledor.core.utils.PromiseInterface
import com.ralledor.core.utils.PromiseState
import com.ralledor.sdk.NovaKit
import com.ralledor.sdk.R
import com.ralledor.sdk.billing.service.InAppBillingAbstract
import com.ralledor.sdk.common.bridge.AdapterUtil
import com.ralledor.sdk.common.entity.PackageSettings
import com.ralledor.sdk.google.InAppBillingImpl
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class PurchaseTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun signInWithRole() {
        // The backend outlives each test, so its verdict is reset here to answer null for every
        // order; otherwise an earlier test's verdict would stay.
        backend.storeVerdict = { _, _ -> null }
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        NovaKit.onApplicationCreate(app)
        PackageSettings.put("serverUrl", backend.baseUrl)
        PackageSettings.put("sCode", "google")
        // Clears the core so that initialize builds a new one for this test.
        AdapterUtil.sdkCore = null
        Robolectric.buildActivity(Activity::class.java).setup()
        await(NovaKit.initialize(app, false))
        val player = await(AdapterUtil.sdkCore!!.loginForPlatform(Platform.DEVICE, DeviceVerifiedCredentials()))
        NovaKit.setRoleInfo("role-1", "Hero", "s1", "Server 1", ServerType.ALL, 3, 0, 0, true)
        // The role goes to the backend in the background; a delivery check needs it there.
        settle { backend.roles(player.playerId).takeIf { "s1/role-1" in it } }
    }

    @Test
    fun purchaseEndsWithTheStoresUnpaidAnswerAndTheOrderStaysUnpaid() {
        // The real billing client yields no paid answer here, so the purchase fails, yet its order
        // exists and the backend reports its delivery as PENDING.
        val result = await(buy("gem_100"))
        assertEquals(PurchaseStatus.FAILED, result.purchaseStatus)
        assertTrue(result.orderId.isNotEmpty())
        assertEquals(DeliveryStatus.PENDING, await(GlobalState.helpers.paymentApi.fetchDeliveryStatus(result.orderId)))
    }

    @Test
    fun purchaseWithoutRoleIsRefused() {
        AdapterUtil.currentGameRole = null
        assertEquals("currentGameRole is null", rejection(NovaKit.purchase("gem_100", "cp-1")).message)
    }

    @Test
    fun catalogueIsTheBillingLibrarysAnswer() {
        // The rejection message ends with the billing library's BILLING_UNAVAILABLE code in
        // parentheses.
        val unavailable = "(${BillingClient.BillingResponseCode.BILLING_UNAVAILABLE})"
        assertTrue(rejection(NovaKit.fetchProductCatalog(listOf("gem_100", "subs_month"))).message!!.endsWith(unavailable))
    }

    @Test
    fun catalogueForAStoreWithoutItsBillingIsRefused() {
        PackageSettings.put("sCode", "flexion") // a store whose billing this build leaves out
        // Clears BillingManager's private instance field so that the next call builds a manager
        // for the new store code.
        BillingManager.javaClass.getDeclaredField("instance").apply { isAccessible = true }.set(BillingManager, null)
        assertEquals("Not support : flexion", rejection(NovaKit.fetchProductCatalog(listOf("gem_100"))).message)
    }

    @Test
    fun paidPurchaseIsConsumedAndDelivered() {
        val store = payingStore()
        // Only tokens starting with paid-, which PayingStore hands out, are judged paid.
        backend.storeVerdict = { _, token -> token.startsWith("paid-") }
        val result = await(buy("gem_100"))
        assertEquals(PurchaseStatus.PURCHASED, result.purchaseStatus)
        assertEquals(DeliveryStatus.DELIVERED, result.deliveryStatus)
        // Delivered, and the store consumed exactly that order's token.
        assertEquals(listOf("paid-${result.orderId}"), store.consumed)
    }

    @Test
    fun unconfirmedPurchaseAsksToRetryAndStaysKeptUnpaid() {
        payingStore()
        val purchase = buy("gem_100")
        // The first dialog is answered with sure and the next with cancel, after which the
        // purchase rejects.
        answerDialog(R.id.common_dialog_notitle_sure)
        answerDialog(R.id.common_dialog_notitle_cancel)
        assertTrue(rejection(purchase) is VerifyOrderFailReason)
        // single fails unless exactly one order is kept in payment storage.
        val kept = GlobalState.engine!!.paymentOrderStorage.allKeys().single()
        assertEquals(DeliveryStatus.PENDING, await(GlobalState.helpers.paymentApi.fetchDeliveryStatus(kept)))
    }

    @Test
    fun refusedPurchaseIsConsumedAsFailed() {
        val store = payingStore()
        // Every token is judged unpaid, yet the order is consumed once and a VERIFY_FAILED toast
        // is recorded.
        backend.storeVerdict = { _, _ -> false }
        val result = await(buy("gem_100"))
        assertEquals(PurchaseStatus.FAILED, result.purchaseStatus)
        assertEquals(1, store.consumed.size)
        assertEquals(listOf(PaymentProcessToastType.VERIFY_FAILED), store.toasts)
    }

    @Test
    fun paidPurchaseForRoleTheServerDoesNotKnowIsNotDelivered() {
        val store = payingStore()
        backend.storeVerdict = { _, _ -> true }
        // The backend never registered this role, so the payment succeeds but delivery fails, and
        // the dialog that follows is cancelled.
        AdapterUtil.currentGameRole = GameRole("role-unknown", "Ghost", "s1")
        val purchase = buy("gem_100")
        answerDialog(R.id.common_dialog_notitle_cancel)
        val result = await(purchase)
        assertEquals(PurchaseStatus.PURCHASED, result.purchaseStatus)
        assertEquals(DeliveryStatus.FAILED, result.deliveryStatus)
        assertEquals(listOf(PaymentProcessToastType.DELIVERY_FAILED), store.toasts)
    }

    // The game's purchase, and the payment screen that the SDK opens for it.
    private fun buy(productId: String): PromiseInterface<PurchaseResult> {
        val purchase = NovaKit.purchase(productId, "cp-1")
        // Builds the payment activity from the intent the purchase has just started, so the flow
        // runs on that screen.
        Robolectric.buildActivity(PamentCallActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        return purchase
    }

    /**
     * A store that takes every payment, the answer the Play Store cannot give here: set among the
     * tests only, in place of the store that sCode chose. The rest is InAppBillingImpl's.
     */
    private class PayingStore(private val real: InAppBillingImpl = InAppBillingImpl()) : InAppBillingAbstract() {
        /**
         * Purchase tokens of the consumed orders, in the order they were consumed.
         */
        val consumed = mutableListOf<String>()
        /**
         * The toast types the payment flow asked for, in order.
         */
        val toasts = mutableListOf<PaymentProcessToastType>()

        /**
         * Marks every order paid with a token built from its order id; for example, order 42 gets
         * paid-42.
         */
        override fun startPurchase(order: PayOrder) =
            Promise.resolvedPromise(order.apply { purchaseStatus = PurchaseStatus.PURCHASED; purchaseToken = "paid-$orderId" })

        override fun fillProductInfo(order: PayOrder) =
            Promise.resolvedPromise(order.apply { productAmount = 0.99; productCurrency = "USD" })

        /**
         * Records the token and resolves at once.
         */
        override fun consumeOrder(order: PayOrder) = Promise.resolvedPromise(Unit).also { consumed += order.purchaseToken }

        override fun acknowledgeOrder(order: PayOrder) = real.acknowledgeOrder(order)

        override fun promoteUserInteraction(reason: Throwable, order: PayOrder) = real.promoteUserInteraction(reason, order)

        override fun promptToast(type: PaymentProcessToastType, order: PayOrder) {
            toasts += type
        }

        override fun getAppProductInfo(productIdList: List<String>) = real.getAppProductInfo(productIdList)

        override fun finishPurchase() = real.finishPurchase()

        override fun onProcessEvent(event: PaymentEvent, order: PayOrder) {}
    }

    private fun payingStore(): PayingStore = PayingStore().also { store ->
        val handler = AdapterUtil.sdkCore!!.engine.paymentHandler
        // Replaces the handler's private billing field by reflection, so the handler uses this
        // store from then on.
        handler.javaClass.getDeclaredField("billing").apply { isAccessible = true }.set(handler, store)
    }

    private fun answerDialog(button: Int) {
        // The payment screen's loading overlay shows throughout: wait for the dialog with the button.
        settle { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<View>(button) }.performClick()
        // Runs whatever the dialog's click posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun <T> await(promise: PromiseInterface<T>): T {
        settle { promise.state.takeIf { it != PromiseState.PENDING } }
        // A rejection becomes an AssertionError that carries the reason as its cause.
        return promise.result ?: throw AssertionError("rejected", rejection(promise))
    }

    private fun rejection(promise: PromiseInterface<*>): Throwable {
        var reason: Throwable? = null
        // otherwise is attached before the wait, so the reason is caught whenever it comes; a
        // fulfilled promise leaves reason null and fails.
        promise.otherwise { reason = it }
        settle { promise.state.takeIf { it != PromiseState.PENDING } }
        return reason ?: throw AssertionError("fulfilled")
    }

    // Runs the main thread until probe gives a value; the backend answers on other threads.
    private fun <T : Any> settle(probe: () -> T?): T {
        // Gives up with an AssertionError after 20 seconds without a value.
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            probe()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    companion object {
        /**
         * Created when the companion is initialized and shared by every test in the class.
         */
        private val backend = BackendStandIn().start()

        @AfterClass
        @JvmStatic
        fun stopBackend() = backend.stop()
    }
}
