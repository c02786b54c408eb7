/*
 * Lists MQTT topic types by their lowercase string form, which MQTTTopicTypeSerializer writes and
 * reads.
 */
package com.ralledor.core.mqtt.entity

import kotlinx.serialization.Serializable

@Serializable(with = MQTTTopicTypeSerializer::class)
enum class MQTTTopicType(
    val type: String,
) {
    DEVICE("device"),
    PLAYER("player"),
    ROLE("role"),
    BROADCAST("broadcast");

    companion object {
        /**
         * Matching is exact, so an unknown or differently cased string like "Device" gives
         * BROADCAST.
         */
        fun fromString(value: String): MQTTTopicType {
            return entries.firstOrNull { it.type == value } ?: BROADCAST
        }
    }
}
