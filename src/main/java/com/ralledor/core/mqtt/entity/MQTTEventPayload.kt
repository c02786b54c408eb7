/*
 * Wraps an MQTT JSON payload: the element given at construction is kept as rawData, its
 * "event_name" text is read once then, and key lookups delegate to the underlying JSON object.
 */
package com.ralledor.core.mqtt.entity

import com.ralledor.core.JsonFieldReader
import com.ralledor.core.entities.emptyJsonElement
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

@Serializable
class MQTTEventPayload : MQTTPayload {
    override var rawData: JsonElement = emptyJsonElement
        private set
    private var eventName: String = ""

    constructor() : super()

    constructor(element: JsonElement?) : super() {
        rawData = element ?: emptyJsonElement
        // The key check leaves eventName empty instead of failing when there is no event name;
        // jsonObject throws if rawData is not a JSON object.
        if (rawData.jsonObject.containsKey("event_name")) {
            eventName = JsonFieldReader.readField(rawData, "event_name").jsonPrimitive.content
        }
    }

    override fun containsKey(key: String): Boolean {
        return rawData.jsonObject.containsKey(key)
    }

    override val allKeys: Set<String>
        get() = rawData.jsonObject.keys

    val eventNameValue: String
        get() = eventName
}
