package com.ralledor.core.payment.entities

import kotlinx.serialization.Serializable

/**
 * The store an order was paid through, named by the sCode package setting.
 */
@Serializable
enum class OwnerType(val value: String) {
    GOOGLE("google"),
    FLEXION("flexion"),
    UNKNOWN("");

    companion object {
        fun getEnumByValue(value: String): OwnerType = entries.find { it.value == value } ?: UNKNOWN
    }
}
