/*
 * Serializes MQTTTopicType as a bare string holding its type field, and reads it back through
 * fromString.
 */
package com.ralledor.core.mqtt.entity

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object MQTTTopicTypeSerializer : KSerializer<MQTTTopicType> {
    /**
     * Declared as a primitive string, so the enum is encoded as a plain value rather than as an
     * object.
     */
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("MQTTTopicType", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): MQTTTopicType {
        // Never fails on unknown text: "admin" decodes to BROADCAST and then re-encodes as
        // "broadcast".
        return MQTTTopicType.fromString(decoder.decodeString())
    }

    override fun serialize(encoder: Encoder, value: MQTTTopicType) {
        encoder.encodeString(value.type)
    }
}
