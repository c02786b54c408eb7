/*
 * Sealed base for MQTT payloads, exposing raw JSON and key lookups over it.
 */
package com.ralledor.core.mqtt.entity

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
sealed class MQTTPayload {
    abstract val rawData: JsonElement
    abstract fun containsKey(key: String): Boolean
    abstract val allKeys: Set<String>
}
