/*
 * Models an MQTT message parsed from JSON. The secondary constructor reads each field through
 * readField, falling back to empty strings or defaults. It chooses the payload class from the
 * parsed action type and builds an acknowledgement payload from the id, target type, ack topic and
 * "ackContext". toString serializes the object with the shared json instance.
 */
package com.ralledor.core.mqtt.entity

import com.ralledor.core.entities.json
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.booleanOrNull

// Reads a primitive field of the given type; null if the key is absent or the value has another type
private inline fun <reified T> JsonElement.readField(key: String): T? {
    // Both jsonObject here and jsonPrimitive below throw if the element is not an object or the
    // field is not a primitive, so a nested object under a requested key fails instead of
    // returning null.
    if (!jsonObject.containsKey(key)) return null
    val field = jsonObject.getValue(key)
    val value: Any? = when (T::class) {
        Boolean::class -> field.jsonPrimitive.booleanOrNull
        Int::class -> field.jsonPrimitive.intOrNull
        Long::class -> field.jsonPrimitive.longOrNull
        Double::class -> field.jsonPrimitive.doubleOrNull
        Float::class -> field.jsonPrimitive.floatOrNull
        else -> field.jsonPrimitive.content
    }
    // The safe cast turns a type mismatch into null; for example, readField<Int> on "abc" gets
    // null from intOrNull and returns null.
    return value as? T
}

@Serializable
class MQTTMessage {
    var messageId: String = ""
    var ackTopic: String = ""
    var messageType: MQTTActionType = MQTTActionType.UNKNOWN
    @Serializable(with = MQTTTopicTypeSerializer::class)
    var targetType: MQTTTopicType = MQTTTopicType.BROADCAST // 默认广播
    var payload: MQTTPayload = MQTTUnknownPayload() // 默认未知负载
    var createdAt: String = ""
    var expiresAt: String = ""

    var ackPayload: MQTTACKPayload? = null

    constructor()

    constructor(messageInfo: JsonElement) : this() {
        messageId = messageInfo.readField<String>("messageId") ?: ""
        ackTopic = messageInfo.readField<String>("ackTopic") ?: ""
        val targetTypeStr = messageInfo.readField<String>("targetType") ?: ""
        targetType = MQTTTopicType.fromString(targetTypeStr)

        // The action type is read from the key "type", not "messageType".
        val typeStr = messageInfo.readField<String>("type") ?: ""
        messageType = MQTTActionType.fromString(typeStr)

        val payloadElement: JsonElement? = messageInfo.jsonObject["payload"]
        // Only EVENT parses the payload element; any other type ignores it and keeps an unknown
        // payload.
        payload = when (messageType) {
            MQTTActionType.EVENT -> MQTTEventPayload(payloadElement)
            else -> MQTTUnknownPayload()
        }

        createdAt = messageInfo.readField<String>("createdAt") ?: ""
        expiresAt = messageInfo.readField<String>("expiresAt") ?: ""

        // This is built on every parse, even when messageId or ackTopic fell back to empty, and it
        // must follow the targetType assignment because it takes that value.
        ackPayload = MQTTACKPayload(messageId, targetType, ackTopic, messageInfo.jsonObject["ackContext"])
    }

    override fun toString(): String {
        return json.encodeToString(MQTTMessage.serializer(), this)
    }
}
