/*
 * The payment endpoints on top of RestApi.request: the order placed for a product and the current
 * role, the server's verdict on what the store took for an order, and whether the order's goods
 * have reached the role.
 */
package com.ralledor.core

import com.ralledor.core.network.HttpMethod
import com.ralledor.core.network.RestfulHttpEngine
import com.ralledor.core.payment.entities.DeliveryStatus
import com.ralledor.core.payment.entities.PayOrder
import com.ralledor.core.payment.entities.VerifyOrderResult
import com.ralledor.core.payment.entities.VerifyStatus
import com.ralledor.core.utils.PromiseInterface
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

class PaymentApi(httpEngine: RestfulHttpEngine) : RestApi(httpEngine) {
    // 下单：the server's order id, and its external-billing link with the link's tokens, go onto the order
    fun placeOrder(order: PayOrder, extensionParam: String): PromiseInterface<PayOrder> =
        this.request(
            "/payment/order",
            mapOf(
                "productId" to order.productId,
                "productType" to order.productType,
                "ownerType" to order.ownerType.value,
                "extensionParam" to extensionParam,
                "playerId" to order.payLoad?.playerId,
                "roleId" to order.roleId,
                "roleName" to order.roleName,
                "serverId" to order.serverId,
            ),
        ).then { json ->
            val answer = json.jsonObject
            order.apply {
                orderId = answer.text("orderId")
                isAuditPeriodOrder = (answer["isAuditPeriodOrder"] as? JsonPrimitive)?.booleanOrNull ?: false
                inAppExternalUrl = answer.text("inAppExternalUrl")
                externalTokens = (answer["externalTokens"] as? JsonObject)?.mapValues { (it.value as? JsonPrimitive)?.contentOrNull ?: "" } ?: emptyMap()
            }
        }

    // 校验
    fun verifyOrder(order: PayOrder): PromiseInterface<VerifyOrderResult> =
        this.request(
            "/payment/order/${order.paidOrderId}/verify",
            mapOf(
                "productId" to order.productId,
                "ownerType" to order.ownerType.value,
                "purchaseId" to order.purchaseId,
                "purchaseToken" to order.purchaseToken,
                "signature" to order.signature,
                "purchaseTime" to order.purchaseTime,
                "originalJson" to order.originalJson,
            ),
        ).then { json ->
            val answer = json.jsonObject
            // A status this client does not know counts as undecided, so the purchase is kept for a later try.
            VerifyOrderResult(
                VerifyStatus.entries.find { it.name == answer.text("verifyStatus") } ?: VerifyStatus.PENDING,
                (answer["isReport"] as? JsonPrimitive)?.booleanOrNull ?: false,
                (answer["isTest"] as? JsonPrimitive)?.booleanOrNull ?: false,
            )
        }

    // 发货状态
    fun fetchDeliveryStatus(orderId: String): PromiseInterface<DeliveryStatus> =
        this.request("/payment/order/$orderId", method = HttpMethod.GET).then { json ->
            DeliveryStatus.entries.find { it.name == json.jsonObject.text("deliveryStatus") } ?: DeliveryStatus.PENDING
        }

    private fun JsonObject.text(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull ?: ""
}

/** The order that the store's purchase pays: a purchase found again in the store pays the order it was bought for. */
val PayOrder.paidOrderId: String
    get() = if (isOldOrder) oldOrderId else orderId
