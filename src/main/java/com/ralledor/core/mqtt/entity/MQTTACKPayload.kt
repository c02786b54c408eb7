/*
 * Holds the acknowledgement record for an MQTT message. The secondary constructor copies the
 * message id, target type and reply topic, then takes the device, player and role identifiers out
 * of an optional JSON payload through the private opt helper. toString encodes the object with the
 * shared json instance and this class's generated serializer.
 */
package com.ralledor.core.mqtt.entity

import com.ralledor.core.entities.json
import com.ralledor.core.field
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlin.reflect.KClass

/**
 * Every property has a default, so decoding fills absent fields with empty strings or BROADCAST.
 */
@Serializable
class MQTTACKPayload() {
    var messageId: String = ""

    @Serializable(with = MQTTTopicTypeSerializer::class)
    var targetType: MQTTTopicType = MQTTTopicType.BROADCAST
    var ackTopic: String = ""
    var deviceId: String = ""
    var playerId: String = ""
    var roleId: String = ""

    constructor(
        messageId: String,
        targetType: MQTTTopicType,
        ackTopic: String,
        payload: JsonElement?
    ) : this() {
        this.messageId = messageId
        this.targetType = targetType
        this.ackTopic = ackTopic
        // Without a payload, the three identifiers stay empty. String reads accept any primitive's
        // text, so a numeric 7 becomes "7".
        if (payload != null) {
            deviceId = payload.opt<String>("deviceId") ?: ""
            playerId = payload.opt<String>("playerId") ?: ""
            roleId = payload.opt<String>("roleId") ?: ""
        }
    }

    override fun toString(): String {
        return json.encodeToString(MQTTACKPayload.serializer(), this)
    }
}

/** Reads [key] from this JSON object as [T], or null when the key is absent or the value has another type. */
private inline fun <reified T> JsonElement.opt(key: String): T? {
    if (!jsonObject.containsKey(key)) {
        return null
    }
    val element: JsonElement = field(key)
    val type: KClass<*> = T::class
    // Reified T picks the accessor, so reading "3.5" as Int gives null.
    val value: Any? = when (type) {
        Boolean::class -> element.jsonPrimitive.booleanOrNull
        Int::class -> element.jsonPrimitive.intOrNull
        Long::class -> element.jsonPrimitive.longOrNull
        Double::class -> element.jsonPrimitive.doubleOrNull
        Float::class -> element.jsonPrimitive.floatOrNull
        else -> element.jsonPrimitive.content
    }
    return value as? T
}
