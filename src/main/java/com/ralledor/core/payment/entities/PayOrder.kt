/*
 * Holds the state of one in-app purchase order, from product and order ids through purchase,
 * delivery and revenue-reporting flags. Identity comes only from productId and orderId, and
 * toString writes every serialized property as JSON.
 */
package com.ralledor.core.payment.entities

import com.ralledor.core.CommonUtils
import com.ralledor.core.utils.PlaceHolderUtil
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * As a data class only productId and orderId are constructor parameters, so copy() carries just
 * those two and resets every body property to its default.
 */
@Serializable
data class PayOrder(
    var productId: String,
    var orderId: String = "",
) {
    var isAuditPeriodOrder: Boolean = false
    var inAppExternalUrl: String = ""
    var externalTokens: Map<String, String> = emptyMap()

    /**
     * The in-app external URL with its placeholders filled from [externalTokens] when set,
     * otherwise the stored value.
     */
    val realExternalUrl: String = ""
        get() {
            return if (inAppExternalUrl.isNotEmpty()) PlaceHolderUtil.replacePlaceholders(inAppExternalUrl, tokens = externalTokens)
            else field
        }


    var purchaseId: String = ""
    var purchaseToken: String = ""
    var signature: String = ""
    var purchaseStatus: PurchaseStatus = PurchaseStatus.PENDING
    var isAcknowledged: Boolean = false
    var payLoad: OrderPayLoad? = null
    var ownerType: OwnerType = OwnerType.UNKNOWN

    /**
     * 是否是历史产品
     */
    var isOldOrder: Boolean = false
    /**
     * 下单时间
     */
    var purchaseTime: String = ""
    var oldOrderId: String = ""


    var deliveryStatus: DeliveryStatus = DeliveryStatus.PENDING
    var message: String = ""

    var productAmount: Double = 0.0
    var productCurrency: String = ""
    var productTitle: String = ""
    var productDescription: String = ""

    var originalJson: String = ""

    @SerialName("created_time")
    var createdTime: Int = CommonUtils.nowSeconds()

    var serverId: String = ""

    var roleId: String = ""

    var roleName: String = ""

    var isReportRevenue: Boolean = false


    /**
     * 是否是测试订单
     */

    var isTest: Boolean = false


    val persistentKey: String
        get() {
            // An order made with the default empty orderId gets an empty key.
            return orderId
        }

    val productType: String
        get() {
            return if (isSubs) "subscribe" else "consume"
        }


    val isSubs: Boolean
        get() {
            // For example, "subs_month" and "rss_week" count as subscriptions, while "gem_100"
            // does not.
            return productId.isNotEmpty() && (productId.startsWith("subs") || productId.startsWith("rss"))
        }

    val serialized: String
        get() {
            return this.toString()
        }


    /**
     * Purchase state, tokens and status are ignored, so two orders with the same product and order
     * ids count as equal even when their progress differs.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PayOrder) return false

        if (productId != other.productId) return false
        if (orderId != other.orderId) return false

        return true
    }

    override fun hashCode(): Int {
        // Hashes the same two fields that equals compares, so equal orders always share a hash.
        var result = productId.hashCode()
        result = 31 * result + orderId.hashCode()
        return result
    }

    override fun toString(): String {
        return Json.Default.encodeToString(serializer(), this)
    }


}
