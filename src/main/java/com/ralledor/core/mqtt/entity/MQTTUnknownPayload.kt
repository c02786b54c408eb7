/*
 * Wraps JSON of no fixed shape as a payload and answers key queries straight from the raw element.
 */
package com.ralledor.core.mqtt.entity

import com.ralledor.core.entities.emptyJsonElement
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject

@Serializable
class MQTTUnknownPayload : MQTTPayload {

    /**
     * Defaults to emptyJsonElement, and a null element passed to the constructor falls back to it
     * too.
     */
    override var rawData: JsonElement = emptyJsonElement
        private set

    constructor() : super()

    constructor(element: JsonElement?) : super() {
        rawData = element ?: emptyJsonElement
    }

    /**
     * Both key lookups need rawData to be a JSON object, since jsonObject throws for arrays and
     * primitives.
     */
    override fun containsKey(key: String): Boolean {
        return rawData.jsonObject.containsKey(key)
    }

    override val allKeys: Set<String>
        get() = rawData.jsonObject.keys
}
