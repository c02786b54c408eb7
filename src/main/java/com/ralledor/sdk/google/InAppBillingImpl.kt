/*
 * Runs Google Play Billing for the SDK's payment layer: it connects a BillingClient, looks up
 * prices, launches purchases, and acknowledges, consumes and replays purchases already on the
 * account. A purchase starts in startPurchase, which stores the order and a promise in shared
 * state. startPurchaseSuccess connects through init and checks Play for an existing purchase of
 * the same product; if there is none, getProductInfoByProductId launches the billing flow. The
 * outcome arrives later in purchasesUpdatedListener or userChoiceBillingListener, which fill the
 * shared PayOrder and settle startPurchasePromise. getAppProductInfo loads prices into
 * productCacheInfo, gathers owned purchases into unHandleList, runs each through acknowledge,
 * server verification, consume and revenue logging, and then ends the connection.
 */
package com.ralledor.sdk.google

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.UserChoiceBillingListener
import com.google.common.collect.ImmutableList
import com.ralledor.core.logging.mdebug
import com.ralledor.core.payment.entities.OwnerType
import com.ralledor.core.payment.entities.PayOrder
import com.ralledor.core.payment.entities.PaymentEvent
import com.ralledor.core.payment.entities.PaymentProcessToastType
import com.ralledor.core.payment.entities.ProductInfo
import com.ralledor.core.payment.entities.PurchaseStatus
import com.ralledor.core.payment.entities.VerifyStatus
import com.ralledor.core.payment.reasons.CheckDeliveryResultFailReason
import com.ralledor.core.payment.reasons.VerifyOrderFailReason
import com.ralledor.core.tasking.SequentialTaskQueue
import com.ralledor.core.tracking.TrackingKit
import com.ralledor.core.utils.Promise
import com.ralledor.core.utils.PromiseInterface
import com.ralledor.core.utils.PromiseState
import com.ralledor.sdk.R
import com.ralledor.sdk.NovaKit
import com.ralledor.sdk.billing.service.InAppBillingAbstract
import com.ralledor.sdk.common.bridge.AdapterUtil
import com.ralledor.sdk.common.core.runtime.ActivityUtil
import com.ralledor.sdk.common.entity.PackageSettings
import com.ralledor.sdk.common.ui.ToastUtil
import com.ralledor.sdk.web.WebUtils
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.concurrent.atomic.AtomicBoolean

/**
 * startPurchasePromise, isStartPurchaseInitialized and productCacheInfo are not declared in this
 * class; they come from InAppBillingAbstract and hold the pending purchase result and the product
 * price cache.
 */
class InAppBillingImpl : InAppBillingAbstract() {
    private val tag = "InAppBillingImpl"
    /**
     * Holds the order of the purchase in progress. startPurchase sets it, and the listeners and
     * startPurchaseSuccess then change it in place before resolving startPurchasePromise with it.
     * Because it is lateinit, every callback checks isInitialized before reading it.
     */
    private lateinit var startPurchasePayOrder: PayOrder

    // 用户选择替代结算时的监听
    private val userChoiceBillingListener = UserChoiceBillingListener { billingResult ->
        if (isStartPurchaseInitialized() && startPurchasePromise.state != PromiseState.FULFILLED && startPurchasePromise.state != PromiseState.REJECTED) {
            // startPurchase assigns the promise before the order, so the promise checks above can
            // pass while this property is still unset. Returning here avoids reading an
            // uninitialized lateinit property.
            if (!::startPurchasePayOrder.isInitialized) {
                mdebug("$tag -> startPurchasePayOrder is not initialized ")
                return@UserChoiceBillingListener
            }
            try {
                // This log reads the id of products[0]. If the product list is
                // empty, this throws into the catch below, which skips opening the URL but still
                // lets the promise resolve afterwards.
                mdebug(
                    "$tag -> userChoiceBillingListener() -> token:${billingResult.externalTransactionToken} " +
                            "-> transactionId:${billingResult.originalExternalTransactionId} " +
                            "-> ${billingResult.products[0].id}"
                )
                // Builds the external payment URL by replacing {externalToken} in the order's
                // inAppExternalUrl with the token Play issued. If the SDK core is null, the result
                // is an empty string and nothing is opened or logged.
                val externalUrl: String =
                    AdapterUtil.sdkCore?.replacePlaceholders(
                        startPurchasePayOrder.inAppExternalUrl,
                        extraPlaceholders = mapOf(
                            Pair("{externalToken}", billingResult.externalTransactionToken)
                        )
                    ) ?: ""
                if (externalUrl.isNotEmpty()) {
                    // The page opens only when the remote game config supplies
                    // alternativeBillingShowType, and that value is passed on to WebUtils.open as
                    // the display mode.
                    AdapterUtil.sdkCore?.remoteGameConfig?.alternativeBillingShowType?.let {
                        WebUtils.open(
                            AdapterUtil.currentActivity,
                            externalUrl,
                            it
                        )
                    }

                    // The tracking event depends only on a non-empty URL, so it is still logged
                    // when no show type is configured and no page opens.
                    NovaKit.getTrackingKit()?.logEvent(
                        "sdkUseExternalBill",
                        mapOf(
                            Pair("order_id", startPurchasePayOrder.orderId),
                            Pair("external_token", billingResult.externalTransactionToken),
                            Pair("product_id", startPurchasePayOrder.productId),
                            Pair("amount", startPurchasePayOrder.productAmount),
                            Pair("currency", startPurchasePayOrder.productCurrency),
                        ),
                        TrackingKit.TD
                    )
                }
            } catch (e: Exception) {
                mdebug("$tag -> userChoiceBillingListener() -> open external url error: ${e.message}")
            }
            // The promise resolves rather than rejects, with PENDING status, because payment then
            // continues outside Google Play. Clearing oldOrderId and isOldOrder marks this as a
            // new purchase and not a replay.
            if (isStartPurchaseInitialized() && startPurchasePromise.state == PromiseState.PENDING) {
                startPurchasePromise.resolve(startPurchasePayOrder.apply {
                    this.oldOrderId = ""
                    this.isOldOrder = false
                    this.purchaseStatus = PurchaseStatus.PENDING
                    this.message =
                        "User choice billing flow completed with response: pending"
                })
            }
        }


    }

    // 购买结果更新监听
    private val purchasesUpdatedListener = PurchasesUpdatedListener { billingResult, list ->
        mdebug("$tag -> PurchasesUpdatedListener() -> ${billingResult.debugMessage}(${billingResult.responseCode}) ${list?.size} ")
        // Updates are handled only while a startPurchase call is still waiting. Once its promise
        // is fulfilled or rejected, later updates, including purchases Play delivers outside this
        // flow, are only logged.
        if (isStartPurchaseInitialized() && startPurchasePromise.state != PromiseState.FULFILLED && startPurchasePromise.state != PromiseState.REJECTED) {
            if (!::startPurchasePayOrder.isInitialized) {
                mdebug("$tag -> startPurchasePayOrder is not initialized ")
                return@PurchasesUpdatedListener
            }
            // Keeps only purchases that contain the product being bought. If the update holds
            // nothing for that product, the else branch sets the status from the response code
            // alone.
            val finalList = list?.filter {
                it.products.contains(startPurchasePayOrder.productId)
            }
            mdebug("$tag -> PurchasesUpdatedListener() -> startPurchasePromise.state=${startPurchasePromise.state}")
            if (!finalList.isNullOrEmpty()) {
                // Only the first matching purchase is used; any others in the list are ignored
                // here.
                val purchase = finalList[0]
                startPurchasePayOrder.oldOrderId = ""
                startPurchasePayOrder.isOldOrder = false
                // Maps Play's purchase state to the SDK status: PURCHASED→PURCHASED,
                // PENDING→PENDING, UNSPECIFIED_STATE→FAILED, and any other value→CANCELLED.
                startPurchasePayOrder.purchaseStatus = when (purchase.purchaseState) {
                    Purchase.PurchaseState.PURCHASED -> {
                        PurchaseStatus.PURCHASED
                    }
                    Purchase.PurchaseState.PENDING -> {
                        PurchaseStatus.PENDING
                    }
                    Purchase.PurchaseState.UNSPECIFIED_STATE -> {
                        PurchaseStatus.FAILED
                    }
                    else -> {
                        PurchaseStatus.CANCELLED
                    }
                }
                // Purchase identifiers are copied only for PURCHASED or PENDING, the states in
                // which later steps need purchaseToken for acknowledgeOrder and consumeOrder.
                if (purchase.purchaseState == Purchase.PurchaseState.PENDING || purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    startPurchasePayOrder.purchaseId = purchase.orderId ?: ""
                    startPurchasePayOrder.purchaseToken = purchase.purchaseToken
                    startPurchasePayOrder.signature = purchase.signature
                    startPurchasePayOrder.purchaseTime = purchase.purchaseTime.toString()
                    startPurchasePayOrder.isAcknowledged = purchase.isAcknowledged
                    startPurchasePayOrder.originalJson = purchase.originalJson
                }
                if (isStartPurchaseInitialized() && startPurchasePromise.state == PromiseState.PENDING) {
                    startPurchasePromise.resolve(startPurchasePayOrder)
                    return@PurchasesUpdatedListener
                }
            } else {
                mdebug("!!!!!!! isNullOrEmpty")
                startPurchasePayOrder.oldOrderId = ""
                startPurchasePayOrder.isOldOrder = false
                // For example, the user backing out gives USER_CANCELED (1), which becomes
                // CANCELLED. ITEM_ALREADY_OWNED (7) becomes FAILED with the message "Failure to
                // purchase since item is already owned(7)" taken from getResponseByCode.
                startPurchasePayOrder.purchaseStatus =
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                        PurchaseStatus.CANCELLED
                    } else {
                        PurchaseStatus.FAILED
                    }
                startPurchasePayOrder.message = getResponseByCode(billingResult.responseCode)
                if (startPurchasePromise.state == PromiseState.PENDING) {
                    startPurchasePromise.resolve(startPurchasePayOrder)
                }
            }
        }
    }

    // Google 支付处理类
    private lateinit var billingClient: BillingClient

    // 是否正在进行补单操作
    private val isRunning = AtomicBoolean()

    //补单列表
    private var unHandleList: MutableList<Purchase> = mutableListOf()

    /**
     * 支付的响应码
     * @param code Int
     * @return String
     */
    private fun getResponseByCode(code: Int): String {
        // Turns a BillingResponseCode into a readable message that ends with the numeric code; the
        // text is stored in PayOrder.message. SERVICE_UNAVAILABLE and NETWORK_ERROR share one
        // message and insert the actual code. Any unmapped code, for example 99, gives
        // "Unknown(99)".
        return when (code) {
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                "Billing API version is not supported for the type requested(3)"
            }
            BillingClient.BillingResponseCode.DEVELOPER_ERROR -> {
                "Obfuscated profile id cannot be set without obfuscated account id.(5)"
            }
            BillingClient.BillingResponseCode.ERROR -> {
                "Fatal error during the API action(6)"
            }
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> {
                "Requested feature is not supported by Play Store on the current device(-2)"
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                "Failure to purchase since item is already owned(7)"
            }
            BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> {
                "Failure to consume since item is not owned(8)"
            }
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> {
                "Requested product is not available for purchase(4)"
            }
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,
            BillingClient.BillingResponseCode.NETWORK_ERROR -> {
                "Network connection is down($code)"
            }
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                "Play Store service is not connected now - potentially transient state.(-1)"
            }
            BillingClient.BillingResponseCode.OK -> {
                "Success(0)"
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                "User pressed back or canceled a dialog(1)"
            }
            BillingClient.BillingResponseCode.SERVICE_TIMEOUT -> {
                "The request has reached the maximum timeout before Google Play responds.(-3)"
            }
            else -> {
                "Unknown($code)"
            }
        }
    }

    /**
     * 记录日志后直接完成
     */
    private fun showLoading(p: Promise<Unit>) {
        // promoteUserInteraction falls back to this for reasons it has no handler for. The promise
        // settles at once and no UI is shown.
        mdebug("$tag -> showLoading() ")
        p.resolve(Unit)
    }

    /**
     * 创建商品信息
     */
    private fun createProductInfo(detail: ProductDetails): ProductInfo {
        // Converts Play's ProductDetails into the SDK's ProductInfo and stores it in
        // productCacheInfo. This lets fillProductInfo fill orders later without querying Play
        // again.
        val productInfo = ProductInfo(detail.productId).apply {
            title = detail.title
            description = detail.description
        }
        var moneyStr = ""
        // Subscription prices come from the first pricing phase of the first subscription offer.
        // One-time products use oneTimePurchaseOfferDetails. If either is missing, moneyStr stays
        // empty and currency and price keep their defaults.
        if (productInfo.isSubs) {
            detail.subscriptionOfferDetails?.get(0)?.pricingPhases?.pricingPhaseList?.let { phase ->
                moneyStr = "${phase[0]?.priceAmountMicros}"
                productInfo.currency = phase[0]?.priceCurrencyCode ?: ""
                productInfo.price = phase[0]?.formattedPrice ?: ""
            }
        } else {
            detail.oneTimePurchaseOfferDetails?.run {
                moneyStr = "${this.priceAmountMicros}"
                productInfo.currency = this.priceCurrencyCode
                productInfo.price = this.formattedPrice
            }
        }
        // Converts micros to major units with two decimals, rounding HALF_UP. For example, 4990000
        // / 1000000 = 4.99, and 1234567 gives 1.23. A missing price or a parse failure gives 0.0
        // instead of an exception.
        productInfo.amount = try {
            if (moneyStr.isNotEmpty()) {
                BigDecimal(moneyStr).divide(
                    BigDecimal("1000000"),
                    2,
                    RoundingMode.HALF_UP
                )
                    .toDouble()
            } else {
                0.0
            }
        } catch (e: Exception) {
            0.0
        }
        // The cache is keyed by productId, so a later query for the same product overwrites the
        // earlier entry.
        productCacheInfo[productInfo.productId] = productInfo
        return productInfo
    }

    /**
     * 向 BillingClient 发起支付初始化
     * @return PromiseInterface<Unit>
     */
    private fun init(): PromiseInterface<Unit> {
        // Builds a new BillingClient on every call and replaces the previous one, whose connection
        // is ended first. fillProductInfo, getAppProductInfo and startPurchaseSuccess therefore
        // each run on a fresh client. The client routes purchase results to
        // purchasesUpdatedListener, accepts pending one-time purchases, and sends
        // alternative-billing choices to userChoiceBillingListener.
        finishPurchase()
        billingClient = BillingClient.newBuilder(ActivityUtil.currentActivity)
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
            )
            .enableUserChoiceBilling(userChoiceBillingListener)
            .build()
        return startConnect()
    }

    /**
     * 向 BillingClient 建立连接
     * @return PromiseInterface<Unit>
     */
    private fun startConnect(): PromiseInterface<Unit> {
        // This is the only guard against an unbuilt client. queryPurchase, acknowledgeOrder and
        // getProduct use billingClient directly, so they must run after init.
        if (!::billingClient.isInitialized) {
            return Promise.rejectedPromise(Throwable("BillingClient is not initialized"))
        }
        // A client that is already connected resolves immediately. A client freshly built by init
        // is not yet connected, so the code below starts a new connection.
        if (billingClient.connectionState == BillingClient.ConnectionState.CONNECTED) {
            return Promise.resolvedPromise(Unit)
        }
        val p: Promise<Unit> = Promise()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
                // Both callbacks check PENDING because the service can disconnect after setup has
                // already settled the promise; only the first outcome counts.
                if (p.state == PromiseState.PENDING) {
                    p.reject(Throwable("Billing Service Disconnected"))
                }
            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    if (p.state == PromiseState.PENDING) {
                        p.resolve(Unit)
                    }
                } else {
                    if (p.state == PromiseState.PENDING) {
                        p.reject(Throwable("${billingResult.debugMessage}(${billingResult.responseCode})"))
                    }
                }
            }
        })
        return p
    }

    /**
     * 处理补单情况
     * @return PromiseInterface<Unit>
     */
    private fun handlerPendingPurchase(): PromiseInterface<Unit> {
        // Replays the purchases collected in unHandleList by getAppProductInfo, running each one
        // through processPurchaseList.
        mdebug("${tag} -> handlerPendingPurchase() -> list:${unHandleList}")
        if (unHandleList.isEmpty())
            return Promise.resolvedPromise(Unit)
        // compareAndSet lets only one replay start at a time. A call that finds the flag already
        // set returns a resolved promise and does no work.
        if (!isRunning.compareAndSet(false, true))
            return Promise.resolvedPromise(Unit)
        isRunning.set(true)
        // Removes purchases with the same purchaseToken, so a purchase added more than once, for
        // example by overlapping getAppProductInfo runs, is processed only once.
        unHandleList = unHandleList.distinctBy { trx -> trx.purchaseToken }.toMutableList()
        val queue = SequentialTaskQueue()
        // Each purchase becomes its own task, queued in list order. processPurchaseList resolves
        // on its failure paths, so one bad purchase does not stop the others.
        unHandleList.forEach { data ->
            queue.addAsyncTask {
                processPurchaseList(data)
            }
        }
        val p: Promise<Unit> = Promise()
        try {
            // The flag is cleared once the replay has settled, not when it starts.
            queue.execute()
                .eventually { isRunning.set(false) }
                .takeDelegation(p)
        } catch (e: Exception) {
            mdebug("${tag} -> handlerPendingPurchase() -> e:$e")
            isRunning.set(false)
            p.reject(e)
            return p
        }
        return p
    }

    /**
     * 处理补单列表流程
     * @param purchase Purchase
     * @return PromiseInterface<Unit>
     */
    private fun processPurchaseList(purchase: Purchase): PromiseInterface<Unit> {
        // Only completed purchases are replayed. PENDING ones are skipped and will show up again
        // in a later query.
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED)
            return Promise.resolvedPromise(Unit)
        // The account id read here is the one getProductInfoByProductId set to
        // startPurchasePayOrder.orderId when it launched the flow. It becomes oldOrderId, which
        // links the Play purchase back to the SDK order.
        val accountIdentifiers = purchase.accountIdentifiers
        accountIdentifiers?.let {
            val orderID = it.obfuscatedAccountId
            orderID?.let { accountOrderId ->
                val list = purchase.products
                if (list.isEmpty()) return Promise.resolvedPromise(Unit)
                val productId = list.firstOrNull() ?: return Promise.resolvedPromise(Unit)
                val p: Promise<Unit> = Promise()
                try {
                    // Builds a fresh PayOrder from the Play purchase. isOldOrder = true marks it
                    // as a replay, so consumeAndReport logs revenue against oldOrderId. ownerType
                    // is read from the "sCode" package setting.
                    val payOrder = PayOrder(productId, "").apply {
                        purchaseId = purchase.orderId ?: ""
                        originalJson = purchase.originalJson
                        purchaseToken = purchase.purchaseToken
                        ownerType =
                            OwnerType.getEnumByValue(PackageSettings.get("sCode"))
                        isAcknowledged = purchase.isAcknowledged
                        this.productId = purchase.products[0]
                        isOldOrder = true
                        oldOrderId = accountOrderId
                    }
                    // The replay order is: acknowledge with Play, verify on the server through the
                    // SDK core, then consume and log revenue. If the SDK core is not initialized,
                    // the purchase is acknowledged but not verified or consumed. The task settles
                    // once consume and report have settled, so the replay waits for them.
                    acknowledgeOrder(payOrder).then { _ ->
                        payOrder.isAcknowledged = true
                        mdebug("$tag -> processPurchaseList() -> acknowledgeOrder -> success ")
                        if (AdapterUtil.isSdkCoreInit) {
                            AdapterUtil.sdkCore?.verifyOrder(payOrder)?.then {
                                mdebug("$tag -> processPurchaseList() -> verifyOrder -> then -> result:${it.verifyStatus.name} ")
                                // SUCCESS consumes the purchase and reports revenue when the
                                // server says isReport. FAILED still consumes it but never reports
                                // revenue. Any other status leaves the purchase unconsumed, so
                                // Play returns it again in a later query.
                                when (it.verifyStatus) {
                                    VerifyStatus.SUCCESS -> {
                                        consumeAndReport(payOrder, it.isReport, it.isTest).eventually { p.resolve(Unit) }
                                    }
                                    VerifyStatus.FAILED -> {
                                        consumeAndReport(payOrder, false, it.isTest).eventually { p.resolve(Unit) }
                                    }
                                    else -> {
                                        p.resolve(Unit)
                                    }
                                }
                            }?.otherwise {
                                // A verification error resolves instead of rejecting, so the queue
                                // moves on to the next purchase.
                                mdebug("$tag -> processPurchaseList() -> verifyOrder -> error -> ${it.message}")
                                p.resolve(Unit)
                            }
                        } else {
                            p.resolve(Unit)
                        }
                        Unit
                    }.otherwise {
                        p.reject(it)
                    }
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                    mdebug("$tag -> processPurchaseList() -> verifyOrder -> exception -> ${e.message}")
                    p.resolve(Unit)
                }
                return p
            }
        }
        // Reached when the purchase has no account identifiers or no account id. It cannot be
        // linked to an SDK order and is skipped.
        mdebug("$tag -> processPurchaseList() -> purchase.purchaseState:${purchase.purchaseState} -> sdk order id is null.")
        return Promise.resolvedPromise(Unit)
    }

    /**
     * 消耗订单并且上报到第三方
     * @param order PayOrder
     * @param isReport Boolean
     * @return PromiseInterface<Unit>
     */
    private fun consumeAndReport(
        order: PayOrder,
        isReport: Boolean,
        isTest: Boolean
    ): PromiseInterface<Unit> {
        // Revenue logging goes through the SDK core, so without it nothing is consumed and the
        // caller gets a rejection.
        if (!AdapterUtil.isSdkCoreInit)
            return Promise.rejectedPromise(Throwable("Sdk core is null"))
        // Replayed orders arrive without price data. fillProductInfo adds the amount and currency
        // that logRevenue needs. It also calls init, so this rebuilds and reconnects the client.
        val p: Promise<Unit> = Promise()
        fillProductInfo(order).then { filledOrder ->
            consumeOrder(filledOrder).then {
                // Revenue is keyed by the SDK order id. A replay uses the id recovered from the
                // purchase, and a fresh purchase uses its own orderId. If that id is empty, the
                // purchase is consumed but no revenue is logged.
                val orderID = if (filledOrder.isOldOrder) filledOrder.oldOrderId else filledOrder.orderId
                if (orderID.isNotEmpty()) {
                    AdapterUtil.sdkCore?.trackingKit?.logRevenue(
                        filledOrder.productAmount,
                        filledOrder.productCurrency,
                        orderID,
                        order.productId,
                        isReport,
                        isTest
                    )
                }
            }.takeDelegation(p)
        }.otherwise {
            p.reject(it)
        }
        // A failed fill or consume is logged and handed to the caller.
        return p.otherwise {
            mdebug("$tag -> consumeAndReport() -> error -> ${it.message}")
        }
    }

    /**
     * 查询 playStore 中的交易记录
     * @param productType String
     * @return PromiseInterface<MutableList<Purchase>>
     */
    private fun queryPurchase(productType: String): PromiseInterface<MutableList<Purchase>> {
        // Resolves with the purchases Play currently reports for the given type (INAPP or SUBS). A
        // non-OK response rejects with "debugMessage(code)", for example "...(-1)" when the
        // service is disconnected.
        val p: Promise<MutableList<Purchase>> = Promise()
        val queryPurchasesParams = QueryPurchasesParams.newBuilder()
        queryPurchasesParams.setProductType(productType)
        billingClient.queryPurchasesAsync(
            queryPurchasesParams.build()
        ) { billingResult, mutableList ->
            mdebug("$tag -> queryPurchase($productType) -> responseCode:${billingResult.responseCode} mutableList.size:${mutableList.size}")
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                p.resolve(mutableList)
            } else {
                p.reject(Throwable("${billingResult.debugMessage}(${billingResult.responseCode})"))
            }
        }
        return p
    }

    override fun fillProductInfo(order: PayOrder): PromiseInterface<PayOrder> {
        // Adds currency, amount, title and description to the order. It always goes through init
        // first, so a new client is built and connected even on a cache hit.
        val fillProductInfoPromise = Promise<PayOrder>()
        val initPromise = init()
        initPromise.then {
            // A cached entry written by createProductInfo, through getAppProductInfo or an earlier
            // call here, fills the order without a Play query.
            val cacheProductInfo = productCacheInfo[order.productId]
            // 如果缓存不为空可以直接填充然后返回
            if (null != cacheProductInfo) {
                mdebug("$tag -> fillProductInfo() -> cache -> $cacheProductInfo")
                order.productCurrency = cacheProductInfo.currency
                order.productAmount = cacheProductInfo.amount
                order.productTitle = cacheProductInfo.title
                order.productDescription = cacheProductInfo.description
                if (fillProductInfoPromise.state == PromiseState.PENDING) {
                    fillProductInfoPromise.resolve(order)
                }
                return@then fillProductInfoPromise
            } else {
                // The query's product type follows order.isSubs, so a subscription ID queried as
                // INAPP finds no details and ends in the reject branch below.
                val productDetailParams = QueryProductDetailsParams.newBuilder()
                productDetailParams.setProductList(
                    ImmutableList.of(
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(order.productId)
                            .setProductType(if (order.isSubs) BillingClient.ProductType.SUBS else BillingClient.ProductType.INAPP)
                            .build()
                    )
                )
                mdebug("$tag -> fillProductInfo() -> to there")
                billingClient.queryProductDetailsAsync(
                    productDetailParams.build()
                ) { billingResult, productDetailsResult ->
                    mdebug("$tag -> fillProductInfo() -> responseCode:${billingResult.responseCode} -> size:${productDetailsResult.productDetailsList.size}")
                    // Only the first returned detail is used, and it is also cached through
                    // createProductInfo. An empty list or a non-OK code rejects with the response
                    // code in the message.
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && productDetailsResult.productDetailsList.isNotEmpty()) {
                        val productDetails = productDetailsResult.productDetailsList[0]
                        createProductInfo(productDetails).apply {
                            order.productCurrency = this.currency
                            order.productAmount = this.amount
                            order.productTitle = this.title
                            order.productDescription = this.description
                        }
                        mdebug("$tag -> fillProductInfo() -> order:${order}")
                        if (fillProductInfoPromise.state == PromiseState.PENDING) {
                            fillProductInfoPromise.resolve(order)
                        }
                    } else {
                        if (fillProductInfoPromise.state == PromiseState.PENDING) {
                            fillProductInfoPromise.reject(Throwable("Failed to find product information(responseCode：${billingResult.responseCode})"))
                        }
                    }
                }
            }
        }
        // An init failure rejects the fill. consumeAndReport then stops before any consume
        // happens.
        initPromise.otherwise {
            mdebug("GoogleBilling -> fillProductInfo() -> init fail -> Error:${it.message}")
            if (fillProductInfoPromise.state == PromiseState.PENDING) {
                fillProductInfoPromise.reject(Throwable(it.message))
            }
        }
        return fillProductInfoPromise
    }

    override fun consumeOrder(order: PayOrder): PromiseInterface<Unit> {
        mdebug("$tag -> consumeOrder() -> ${order.orderId}")
        // Subscriptions are never consumed in Play Billing, so they resolve immediately and their
        // purchaseToken is not used.
        if (order.isSubs) {
            return Promise.resolvedPromise(Unit)
        }
        val p: Promise<Unit> = Promise()
        val consumeParams = ConsumeParams.newBuilder()
            .setPurchaseToken(order.purchaseToken)
            .build()
        // Consumes by purchaseToken. startConnect reconnects only if the current client is
        // disconnected; unlike init, it does not build a new client.
        startConnect().then {
            billingClient.consumeAsync(consumeParams) { billingResult: BillingResult, _ ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    p.resolve(Unit)
                } else {
                    mdebug("$tag -> consumeOrder() -> ${billingResult.responseCode} -> ${billingResult.debugMessage}")
                    p.reject(Throwable("${billingResult.debugMessage}(${billingResult.responseCode})"))
                }
            }
        }.otherwise {
            p.reject(it)
        }
        return p
    }

    override fun promoteUserInteraction(
        reason: Throwable,
        order: PayOrder
    ): PromiseInterface<Unit> {
        // Chooses the follow-up by failure type. The two known reason types pass the same promise
        // to verifyOrder or checkDelivery. Every other reason resolves immediately through
        // showLoading.
        mdebug("$tag -> promoteUserInteraction() -> ${order.orderId}")
        val p: Promise<Unit> = Promise()
        when (reason) {
            is VerifyOrderFailReason -> {
                verifyOrder(p)
            }
            is CheckDeliveryResultFailReason -> {
                checkDelivery(p)
            }
            else -> {
                showLoading(p)
            }
        }
        return p
    }

    override fun promptToast(type: PaymentProcessToastType, order: PayOrder) {
    }

    override fun acknowledgeOrder(order: PayOrder): PromiseInterface<Unit> {
        // Uses billingClient with no connect step, so the caller must already hold a connected
        // client. In the replay path, this comes from the init that getAppProductInfo ran.
        // Failures reject with "debugMessage(code)".
        mdebug("$tag -> acknowledgeOrder() -> orderId:${order.orderId} -> token:${order.purchaseToken}")
        val p: Promise<Unit> = Promise()
        val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(order.purchaseToken)
        billingClient.acknowledgePurchase(
            acknowledgePurchaseParams.build()
        ) {
            mdebug("$tag -> acknowledgeOrder() -> responseCode:${it.responseCode} -> debugMessage:${it.debugMessage}")
            if (it.responseCode == BillingClient.BillingResponseCode.OK) {
                p.resolve(Unit)
            } else {
                p.reject(Throwable("${it.debugMessage}(${it.responseCode})"))
            }
        }
        return p
    }

    override fun finishPurchase() {
        mdebug("$tag -> endConnection() ")
        // Ends the connection only when a client exists and is connected, so calling this twice or
        // before init is harmless. getAppProductInfo calls it after its replay step.
        if (::billingClient.isInitialized && billingClient.connectionState == BillingClient.ConnectionState.CONNECTED) {
            billingClient.endConnection()
        }
    }

    /**
     * Loads price data for the given IDs and resolves with it. Afterwards, in the background, it
     * replays any owned purchases and then closes the client. The caller's promise does not wait
     * for that replay.
     */
    override fun getAppProductInfo(productIdList: List<String>): PromiseInterface<List<ProductInfo>> {

        mdebug("$tag -> getAppProductInfo() -> productIdList: $productIdList")
        val p: Promise<List<ProductInfo>> = Promise()
        val initPromise = init()
        initPromise.then {
            // 分类统计 Sub / INAPP 的数据：
            val subList =
                ImmutableList.builder<QueryProductDetailsParams.Product>()
            val inAppList =
                ImmutableList.builder<QueryProductDetailsParams.Product>()
            productIdList.forEach {
                // The product type is inferred from the ID prefix: IDs starting with "rss" or
                // "subs" are queried as SUBS, and all others as INAPP. For example, "subs_month"
                // goes to subList and "gem_100" goes to inAppList.
                if (it.startsWith("rss") || it.startsWith("subs")) {
                    subList.add(
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(it)
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build()
                    )
                } else {
                    inAppList.add(
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(it)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build()
                    )
                }
            }
            // Collects results from both queries. getProduct resolves with an empty list on
            // failure, so a failed query only leaves its products out.
            val response = mutableListOf<ProductInfo>()
            // 实例化任务队列
            val queue = SequentialTaskQueue()
            // 生成订阅商品中转 Promise
            if (subList.build().isNotEmpty()) {
                // Each query is queued only when it has IDs, since an empty product list
                // cannot be queried.
                queue.addAsyncTask {
                    getProduct(subList)
                }.then {
                        response.addAll(it)
                    }
            }
            // 生成普通商品中转 Promise
            if (inAppList.build().isNotEmpty()) {
                queue.addAsyncTask {
                    getProduct(inAppList)
                }.then {
                    response.addAll(it)
                }
            }
            // The promise resolves with the combined list once the queue finishes. A queue failure
            // rejects with its message.
            val q = queue.execute()
            q.then {
                mdebug("$tag -> getAppProductInfo() -> result:$response")
                if (p.state == PromiseState.PENDING) {
                    p.resolve(response)
                }
            }
            q.otherwise {
                if (p.state == PromiseState.PENDING) {
                    p.reject(Throwable(it.message))
                }
            }
            // After the product query settles, INAPP and then SUBS purchases are added to
            // unHandleList and replayed. Each step uses eventually, so one failed query does not
            // skip the next.
            q.eventually {
                queryPurchase(BillingClient.ProductType.INAPP)
                    .then { list ->
                        if (list.isNotEmpty()) {
                            unHandleList.addAll(list)
                        }
                    }
                    .eventually {
                        queryPurchase(BillingClient.ProductType.SUBS)
                            .then { list ->
                                if (list.isNotEmpty()) {
                                    unHandleList.addAll(list)
                                }
                            }
                            .eventually {
                                handlerPendingPurchase()
                                    .eventually {
                                        // The list is cleared after the replay so the next call
                                        // starts empty. finishPurchase then closes the client this
                                        // method built through init.
                                        unHandleList.clear()
                                        finishPurchase()
                                    }
                            }
                    }
            }
        }
        initPromise.otherwise {
            if (p.state == PromiseState.PENDING) {
                p.reject(Throwable(it.message))
            }
        }
        return p
    }

    private fun getProduct(productIds: ImmutableList.Builder<QueryProductDetailsParams.Product>): PromiseInterface<List<ProductInfo>> {
        // Resolves with the ProductInfo list and caches each entry through createProductInfo. A
        // non-OK response or empty result resolves with an empty list instead of rejecting, so
        // getAppProductInfo still returns the products that other queries found.
        val p: Promise<List<ProductInfo>> = Promise()
        val params = QueryProductDetailsParams.newBuilder().setProductList(productIds.build())
            .build()

        billingClient.queryProductDetailsAsync(params) { billingResult, productDetailsResult ->
            val productInfoList = mutableListOf<ProductInfo>()
            mdebug("$tag -> getAppProductInfo() -> responseCode:${billingResult.responseCode} -> size:${productDetailsResult.productDetailsList.size}")
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && productDetailsResult.productDetailsList.isNotEmpty()) {
                productDetailsResult.productDetailsList.forEach {
                    mdebug("$tag -> getProductInfoByProductId() -> skuDetails:$it")
                    productInfoList.add(createProductInfo(it))
                }
                if (p.state == PromiseState.PENDING) {
                    p.resolve(productInfoList)
                }
            } else {
                if (p.state == PromiseState.PENDING) {
                    p.resolve(productInfoList)
                }
            }
        }
        return p
    }

    override fun startPurchase(order: PayOrder): PromiseInterface<PayOrder> {
        // Each call replaces both the shared promise and the order. The listeners then settle only
        // the newest promise, and a promise returned by an earlier call is no longer settled by
        // them.
        this.startPurchasePromise = Promise()
        this.startPurchasePayOrder = order
        mdebug("GoogleBilling -> startPurchase() -> ${order.productId} - ${order.orderId}")
        // Returns before any billing UI appears. The promise settles later from
        // startPurchaseSuccess, getProductInfoByProductId or one of the listeners.
        startPurchaseSuccess(order)
        return startPurchasePromise
    }

    /**
     * 初始化后查询已有交易，没有则发起购买
     * @param orderBilling PayOrder
     */
    private fun startPurchaseSuccess(orderBilling: PayOrder) {
        // Connects first, then checks Play for purchases of this product type before charging
        // again.
        val initPromise = init()
        initPromise.then {
            queryPurchase(if (startPurchasePayOrder.isSubs) BillingClient.ProductType.SUBS else BillingClient.ProductType.INAPP)
                .then { list ->
                    val finalList = mutableListOf<Purchase>()
                    list.forEach {
                        if (it.products.contains(startPurchasePayOrder.productId)) {
                            finalList.add(it)
                        }
                    }
                    // With no matching purchase, the billing flow is launched. A failed purchase
                    // query also falls back to launching the flow instead of failing the order.
                    if (finalList.isEmpty()) {
                        getProductInfoByProductId()
                    } else {
                        // An existing purchase of the same product, such as one never consumed, is
                        // returned instead of a new charge. It is marked as old, and its account
                        // id becomes oldOrderId, so later steps treat it like a replay.
                        val purchase = finalList[0]
                        ToastUtil.showL(R.string.order_notice_paid)
                        startPurchasePayOrder.oldOrderId =
                            purchase.accountIdentifiers?.obfuscatedAccountId ?: ""
                        startPurchasePayOrder.isOldOrder = true
                        startPurchasePayOrder.purchaseId = purchase.orderId ?: ""
                        startPurchasePayOrder.purchaseToken = purchase.purchaseToken
                        startPurchasePayOrder.signature = purchase.signature
                        startPurchasePayOrder.purchaseTime = purchase.purchaseTime.toString()
                        startPurchasePayOrder.isAcknowledged = purchase.isAcknowledged
                        // Uses the same state mapping as purchasesUpdatedListener: PURCHASED,
                        // PENDING, UNSPECIFIED_STATE→FAILED, anything else→CANCELLED.
                        startPurchasePayOrder.purchaseStatus = when (purchase.purchaseState) {
                            Purchase.PurchaseState.PURCHASED -> {
                                PurchaseStatus.PURCHASED
                            }
                            Purchase.PurchaseState.PENDING -> {
                                PurchaseStatus.PENDING
                            }
                            Purchase.PurchaseState.UNSPECIFIED_STATE -> {
                                PurchaseStatus.FAILED
                            }
                            else -> {
                                PurchaseStatus.CANCELLED
                            }
                        }
                        startPurchasePayOrder.originalJson = purchase.originalJson

                        mdebug("$tag -> queryPurchase() -> ${startPurchasePayOrder.orderId} -> oldOrderId:${startPurchasePayOrder.oldOrderId} -> IsAcknowledged : ${startPurchasePayOrder.isAcknowledged}-- chanToken----${startPurchasePayOrder.purchaseToken}")
                        if (startPurchasePromise.state == PromiseState.PENDING) {
                            startPurchasePromise.resolve(startPurchasePayOrder)
                        }
                    }
                }.otherwise {
                    getProductInfoByProductId()
                }
        }
        initPromise.otherwise {
            mdebug("GoogleBilling -> startPurchase() -> init fail -> Error:${it.message}")
            if (startPurchasePromise.state == PromiseState.PENDING) {
                // An init failure resolves (not rejects) with FAILED status and the connection
                // error as the message, so callers read the failure from the order.
                startPurchasePromise.resolve(orderBilling.apply {
                    this.purchaseStatus = PurchaseStatus.FAILED
                    this.message = it.message ?: ""
                })
            }
        }
    }

    /**
     * 获取商品的交易信息，然后进行支付
     */
    private fun getProductInfoByProductId() {
        // Runs only after startPurchaseSuccess's init has connected the client. It queries details
        // for the order's product and launches the purchase UI.
        mdebug("$tag -> getProductInfoByProductId() -> ${startPurchasePayOrder.orderId} -> ${startPurchasePayOrder.productId} isSubs:${startPurchasePayOrder.isSubs}")
        val productDetailParams = QueryProductDetailsParams.newBuilder()
        productDetailParams.setProductList(
            ImmutableList.of(
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(startPurchasePayOrder.productId)
                    .setProductType(if (startPurchasePayOrder.isSubs) BillingClient.ProductType.SUBS else BillingClient.ProductType.INAPP)
                    .build()
            )
        )
        mdebug("$tag -> getProductInfoByProductId() -> to there")
        billingClient.queryProductDetailsAsync(
            productDetailParams.build()
        ) { billingResult, productDetailsResult ->
            mdebug("$tag -> getProductInfoByProductId() -> responseCode:${billingResult.responseCode} -> size:${productDetailsResult.productDetailsList.size}")
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && productDetailsResult.productDetailsList.isNotEmpty()) {
                // The order ID is sent to Play as the account id and later links replayed
                // purchases back to this order. An empty ID therefore rejects before any charge.
                if (!::startPurchasePayOrder.isInitialized || startPurchasePayOrder.orderId.isEmpty()) {
                    if (startPurchasePromise.state == PromiseState.PENDING) {
                        startPurchasePromise.reject(Throwable("Current order ID is empty! Try again!"))
                    }
                    return@queryProductDetailsAsync
                }
                // Marks the order as a fresh purchase, undoing any old-order flag from an earlier
                // state of the same PayOrder.
                startPurchasePayOrder.isOldOrder = false
                val productDetails = productDetailsResult.productDetailsList[0]
                mdebug("$tag -> getProductInfoByProductId() -> skuDetails:$productDetails")
                val productParams =
                    BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails)
                if (startPurchasePayOrder.isSubs) {
                    // Subscriptions need an offer token. The first offer's token is used, or an
                    // empty string if the product has no offers.
                    val offerToken = productDetails.subscriptionOfferDetails?.get(0)?.offerToken ?: ""
                    productParams.setOfferToken(offerToken)
                }
                // The account id is the SDK orderId, and the profile id is "orderId_sdkVersion".
                // For example, order "A1" with SDK version "2.0" gives "A1_2.0". If the SDK core
                // or clientInfo is null, the profile id is "A1_null".
                val flowParams =
                    BillingFlowParams.newBuilder().setProductDetailsParamsList(
                        listOf(productParams.build())
                    ).setObfuscatedAccountId(
                        startPurchasePayOrder.orderId
                    ).setIsOfferPersonalized(true)
                    .setObfuscatedProfileId("${startPurchasePayOrder.orderId}_${AdapterUtil.sdkCore?.clientInfo?.sdkVersion}")
                    .build()
                // The BillingResult returned here is not examined. The purchase outcome reaches
                // startPurchasePromise through purchasesUpdatedListener or
                // userChoiceBillingListener.
                billingClient.launchBillingFlow(ActivityUtil.currentActivity, flowParams)
            } else {
                // Missing product details or a non-OK code reject the purchase with the response
                // code in the message.
                if (startPurchasePromise.state == PromiseState.PENDING) {
                    startPurchasePromise.reject(Throwable("Failed to find product information(responseCode：${billingResult.responseCode})"))
                }
            }
        }
    }

    override fun onProcessEvent(event: PaymentEvent, order: PayOrder) {
        // Payment events are only logged by this implementation; they cause no billing calls.
        mdebug("$tag -> onProcessEvent() -> ${event.name} -> ${order.orderId}")
    }
}
