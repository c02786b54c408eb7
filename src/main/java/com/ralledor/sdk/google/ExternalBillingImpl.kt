/*
 * Opens an external billing link through Google Play Billing and resolves with the external
 * transaction token. openExternalBilling first maps the SDK's integer codes to a billing program
 * and a link type, and stores them with the link in fields. It then builds a BillingClient with
 * that program enabled, connects, checks that the program is available, requests reporting details
 * to get a token, and finally launches the link. Each async step creates its own Promise and
 * chains into the next with takeDelegation, so the promise handed to the caller settles at
 * whichever step ends the chain. finishPurchase closes the connection afterwards.
 */
package com.ralledor.sdk.google

import android.net.Uri
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingProgramReportingDetails
import com.android.billingclient.api.BillingProgramReportingDetailsListener
import com.android.billingclient.api.BillingProgramReportingDetailsParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.LaunchExternalLinkParams
import com.android.billingclient.api.LaunchExternalLinkResponseListener
import com.ralledor.core.logging.mdebug
import com.ralledor.core.payment.entities.PurchaseResult
import com.ralledor.core.utils.Promise
import com.ralledor.core.utils.PromiseState
import com.ralledor.sdk.billing.service.ExternalBillingAbstract
import com.ralledor.sdk.common.core.runtime.ActivityUtil

/**
 * The fields hold the settings of the latest openExternalBilling call. A second call overwrites
 * them and builds a new client, so the steps of one call must not overlap with another.
 */
class ExternalBillingImpl : ExternalBillingAbstract() {
    private val tag = "ExternalBillingImpl"
    /**
     * Holds a BillingClient.BillingProgram constant and starts at 0 until openExternalBilling sets
     * it. It is read by init, the availability check, the reporting params and the launch params,
     * so all four use the same program.
     */
    private var billingProgram = 0

    /**
     * Holds a LaunchExternalLinkParams.LinkType constant. launchExternalLink sets it on the params
     * and also uses it to choose the launch mode.
     */
    private var linkType = 0
    /**
     * Kept as a raw string and parsed with Uri.parse only when the link is launched.
     */
    var linkUri: String = ""

    // SDK 调用此函数打开外链
    override fun openExternalBilling(
        billingType: Int, linkType: Int, linkUri: String
    ): Promise<PurchaseResult> {
        // 这边需要做一下类型转换
        this.billingProgram = when (billingType) {
            // Example mappings: billingType 1 gives EXTERNAL_CONTENT_LINK and 2 gives
            // EXTERNAL_OFFER. Any other value, such as 0 or -1, gives UNSPECIFIED_BILLING_PROGRAM.
            1 -> BillingClient.BillingProgram.EXTERNAL_CONTENT_LINK
            2 -> BillingClient.BillingProgram.EXTERNAL_OFFER
            else -> BillingClient.BillingProgram.UNSPECIFIED_BILLING_PROGRAM
        }
        // linkType 1 maps to a digital content offer and 2 to an app download. Any other value
        // maps to LINK_TYPE_UNSPECIFIED, which later also selects LAUNCH_MODE_UNSPECIFIED.
        this.linkType = when (linkType) {
            1 -> LaunchExternalLinkParams.LinkType.LINK_TO_DIGITAL_CONTENT_OFFER
            2 -> LaunchExternalLinkParams.LinkType.LINK_TO_APP_DOWNLOAD
            else -> LaunchExternalLinkParams.LinkType.LINK_TYPE_UNSPECIFIED
        }

        // The field must be stored before init starts the chain, because getExternalPurchaseToken
        // reads linkUri from the field only when its callback fires.
        this.linkUri = linkUri

        // The caller receives this promise at once. It stays pending until some later step in the
        // chain resolves or rejects it.
        val promise = Promise<PurchaseResult>()
        // 初始化 BillingSetup 一定要用 Activity Context
        this.init().then {
            // 连接成功后再判断外链是否可用
            isBillingProgramAvailableAsync()
                .takeDelegation(promise)
        }
            .otherwise { // 连接失败
                // A failed connection rejects the caller's promise with the error from
                // startConnect, and the availability check never runs.
                promise.reject(it)
            }

        return promise
    }

    /**
     * Reassigned on every init call. startConnect and finishPurchase check isInitialized because
     * it is unset before the first openExternalBilling.
     */
    private lateinit var billingClient: BillingClient

    /**
     * Must run after billingProgram is assigned, because enableBillingProgram reads the field when
     * the client is built. It also needs a current Activity from ActivityUtil.
     */
    private fun init(): Promise<Unit> {
        // Initialize the BillingClient.
        billingClient = BillingClient.newBuilder(ActivityUtil.currentActivity)
            .enableBillingProgram(this.billingProgram).build()
        return this.startConnect()
    }

    private fun startConnect(): Promise<Unit> {
        // Rejects at once instead of throwing UninitializedPropertyAccessException when init has
        // not built a client.
        if (!::billingClient.isInitialized) {
            return Promise.rejectedPromise(Throwable("BillingClient is not initialized"))
        }
        val promise = Promise<Unit>()
        // If the client is already connected, this returns a resolved promise and skips
        // startConnection entirely.
        if (billingClient.connectionState == BillingClient.ConnectionState.CONNECTED) {
            return Promise.resolvedPromise(Unit)
        }
        // The listener can fire more than once, for example a disconnect after setup has finished.
        // The PENDING checks make only the first outcome count, so a later disconnect leaves a
        // resolved promise untouched.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    if (promise.state == PromiseState.PENDING) {
                        promise.resolve(Unit)
                    }
                } else {
                    if (promise.state == PromiseState.PENDING) {
                        // The rejection text is the debug message followed by the response code in
                        // parentheses.
                        promise.reject(Throwable("${billingResult.debugMessage}(${billingResult.responseCode})"))
                    }
                }
            }

            override fun onBillingServiceDisconnected() {
                if (promise.state == PromiseState.PENDING) {
                    // A disconnect before setup finishes rejects the connection promise, which
                    // makes openExternalBilling reject through otherwise.
                    promise.reject(Throwable("Billing Service Disconnected"))
                }
            }
        })

        return promise
    }

    private fun isBillingProgramAvailableAsync(): Promise<PurchaseResult> {
        val promise = Promise<PurchaseResult>()
        // Only the response code decides the outcome here; the callback's second argument is
        // ignored.
        billingClient.isBillingProgramAvailableAsync(billingProgram) { billingResult, _ ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // 获取购买令牌的详细信息
                this.getExternalPurchaseToken().takeDelegation(promise)
            } else {
                // A non-OK result ends the chain here, and no reporting details are requested.
                promise.reject(
                    Throwable(
                        "isBillingProgramAvailableAsync failed: ${billingResult.debugMessage}(${billingResult.responseCode})"
                    )
                )
            }
        }
        return promise
    }

    private fun getExternalPurchaseToken(): Promise<PurchaseResult> {
        val promise = Promise<PurchaseResult>()
        val params =
            BillingProgramReportingDetailsParams.newBuilder().setBillingProgram(billingProgram)
                .build()
        // Requests reporting details for the same billingProgram. Their externalTransactionToken
        // becomes the token that is passed to launchExternalLink.
        billingClient.createBillingProgramReportingDetailsAsync(
            params, object : BillingProgramReportingDetailsListener {
                override fun onCreateBillingProgramReportingDetailsResponse(
                    billingResult: BillingResult,
                    details: BillingProgramReportingDetails?
                ) {
                    // Both conditions are required. An OK code with null details still rejects,
                    // and its message then carries the OK code.
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && details != null) {
                        // 拿到令牌后打开外链
                        launchExternalLink(details.externalTransactionToken, linkUri)
                            .takeDelegation(promise)
                    } else {
                        promise.reject(
                            Throwable(
                                "createBillingProgramReportingDetailsAsync failed: ${billingResult.debugMessage}(${billingResult.responseCode})"
                            )
                        )
                    }
                }
            }
        )
        return promise
    }

    /**
     * 这里需要2个参数
     * token: the purchase token the promise resolves with on success.
     * yourLinkUri: the link uri by which will be show in user device
     */
    internal fun launchExternalLink(token: String, yourLinkUri: String): Promise<PurchaseResult> {
        // This promise settles only in the launch listener below.
        val promise = Promise<PurchaseResult>()
        val launchExternalLinkParams =
            LaunchExternalLinkParams.newBuilder().setBillingProgram(billingProgram)
                .setLinkUri(Uri.parse(yourLinkUri)).setLinkType(this.linkType)
        // The launch mode follows the link type: a content offer gives CALLER_WILL_LAUNCH_LINK, an
        // app download gives LAUNCH_IN_EXTERNAL_BROWSER_OR_APP, and anything else gives
        // LAUNCH_MODE_UNSPECIFIED.
        when (this.linkType) {
            LaunchExternalLinkParams.LinkType.LINK_TO_DIGITAL_CONTENT_OFFER -> launchExternalLinkParams.setLaunchMode(LaunchExternalLinkParams.LaunchMode.CALLER_WILL_LAUNCH_LINK)
            LaunchExternalLinkParams.LinkType.LINK_TO_APP_DOWNLOAD -> launchExternalLinkParams.setLaunchMode(LaunchExternalLinkParams.LaunchMode.LAUNCH_IN_EXTERNAL_BROWSER_OR_APP)
            else -> {
                launchExternalLinkParams.setLaunchMode(LaunchExternalLinkParams.LaunchMode.LAUNCH_MODE_UNSPECIFIED)
            }
        }

        val launchExternalLinkParam = launchExternalLinkParams.build()

        val launchExternalLinkResponseListener: LaunchExternalLinkResponseListener =
            object : LaunchExternalLinkResponseListener {
                // Implement the onLaunchExternalLinkResponse() method
                // To process the LaunchExternalLinkResponse
                override fun onLaunchExternalLinkResponse(billingResult: BillingResult) {
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        // Resolves with the token from the reporting details, so what the caller
                        // gets back is that token wrapped in a PurchaseResult.
                        promise.resolve(PurchaseResult(token))
                    } else {
                        promise.reject(
                            Throwable(
                                "launchExternalLink failed: ${billingResult.debugMessage}(${billingResult.responseCode})"
                            )
                        )
                    }
                }
            }
        // launchExternalLink 一定要使用 Activity Context
        billingClient.launchExternalLink(
            ActivityUtil.currentActivity,
            launchExternalLinkParam,
            launchExternalLinkResponseListener
        )
        return promise
    }


    /**
     * Turns a BillingResponseCode into readable text with the code appended in parentheses. A code
     * it does not list, such as 999, yields "Unknown(999)".
     */
    private fun getResponseByCode(code: Int): String {
        return when (code) {
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> "Billing API version is not supported for the type requested($code)"
            BillingClient.BillingResponseCode.ERROR -> "Fatal error during the API action($code)"
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> "Failure to purchase since item is already owned($code)"
            BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> "Failure to consume since item is not owned($code)"
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> "Requested product is not available for purchase($code)"
            BillingClient.BillingResponseCode.NETWORK_ERROR -> "Network connection is down($code)"
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> "Requested feature is not supported by Play Store on the current device($code)"
            BillingClient.BillingResponseCode.OK -> "Success($code)"
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> "Play Store service is not connected now - potentially transient state.($code)"
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> "Network connection is down($code)"
            BillingClient.BillingResponseCode.USER_CANCELED -> "User pressed back or canceled a dialog($code)"
            BillingClient.BillingResponseCode.SERVICE_TIMEOUT -> "The request has reached the maximum timeout before Google Play responds." + "($code)"
            BillingClient.BillingResponseCode.DEVELOPER_ERROR -> "Obfuscated profile id cannot be set without obfuscated account id.($code)"
            else -> "Unknown($code)"
        }
    }

    /**
     * Ends the connection only when a client exists and is connected. It does nothing before the
     * first openExternalBilling or after a disconnect.
     */
    fun finishPurchase() {
        mdebug("$tag -> endConnection() ")
        if (::billingClient.isInitialized && billingClient.connectionState == BillingClient.ConnectionState.CONNECTED) {
            billingClient.endConnection()
        }
    }
}
