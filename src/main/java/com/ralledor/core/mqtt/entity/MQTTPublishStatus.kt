/*
 * Maps an integer publish result to a status, with unknown values such as 5 becoming FAILURE.
 */
package com.ralledor.core.mqtt.entity

enum class MQTTPublishStatus(
    val status: Int
) {
    FAILURE(0),
    SUCCESS(1);

    companion object {
        fun fromValue(value: Int): MQTTPublishStatus {
            return entries.firstOrNull { it.status == value } ?: FAILURE
        }
    }
}
