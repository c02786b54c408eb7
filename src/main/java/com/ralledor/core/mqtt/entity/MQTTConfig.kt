/*
 * Holds MQTT settings read from a JSON object. The constructor reads the on/off flag, copies the
 * token into the nested connect settings as the password, and turns each non-empty topic string
 * into a topic type. A private reified helper picks the primitive accessor that matches the
 * requested type.
 */
package com.ralledor.core.mqtt.entity

import com.ralledor.core.JsonFieldReader
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

@Serializable
class MQTTConfig{
    var allowed: Boolean = false
    var initConfig: MQTTInitConfig = MQTTInitConfig()
    var connectConfig: MQTTConnectConfig = MQTTConnectConfig()
    val topicTypes = mutableListOf<MQTTTopicType>()

    constructor(
        element: JsonElement
    ) {
        // A missing key or a non-boolean value leaves the feature off.
        allowed = readField<Boolean>(element, "enabled") ?: false
        connectConfig.password = readField<String>(element, "token") ?: ""
        val topics = element.jsonObject["topics"]
        topics?.let {
            // Each topic entry must be a JSON primitive, because jsonPrimitive throws on a nested
            // object or array.
            it.jsonArray.forEach { topic ->
                val topicString = topic.jsonPrimitive.content
                if (topicString.isNotEmpty()) {
                    topicTypes.add(MQTTTopicType.fromString(topicString))
                }
            }
        }
    }
}

// Reads a primitive field of the requested type; null when the key is missing or the value has another type.
private inline fun <reified T : Any> readField(element: JsonElement, key: String): T? {
    if (!element.jsonObject.containsKey(key)) {
        return null
    }
    val field = JsonFieldReader.getElement(element, key)
    // For example, readField<Boolean> on "true" gives true and on "yes" gives null. Any type other
    // than Boolean or the listed numbers gets the raw string content.
    val value: Any? = when (T::class) {
        Boolean::class -> field.jsonPrimitive.booleanOrNull
        Int::class -> field.jsonPrimitive.intOrNull
        Long::class -> field.jsonPrimitive.longOrNull
        Double::class -> field.jsonPrimitive.doubleOrNull
        Float::class -> field.jsonPrimitive.floatOrNull
        else -> field.jsonPrimitive.content
    }
    // The safe cast turns a type mismatch into null instead of throwing.
    return value as? T
}
