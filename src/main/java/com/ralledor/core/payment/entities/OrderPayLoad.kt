/*
 * Holds the player, role and server identifiers of a payment order, built either by kotlinx
 * serialization or from a JSON object read field by field, and written back to JSON text by
 * toString. The JSON constructor calls the primary constructor with empty strings and then fills
 * each field through readValue, so a missing key leaves an empty string.
 */
package com.ralledor.core.payment.entities

import com.ralledor.core.JsonFieldReader
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

@Serializable
data class OrderPayLoad(
    var playerId: String,
    var roleId: String,
) {
    // Not part of equals/hashCode/copy, but serialized as an optional field.
    var serverId: String = ""

    companion object {
        /**
         * A null object gives null rather than an instance with empty fields.
         */
        fun getInstanceFromJson(json: JsonObject?): OrderPayLoad? {
            return if(json == null) {
                null
            }else{
                OrderPayLoad(json)
            }
        }
    }

    constructor(element: JsonElement) : this("", "") {
        playerId = readValue<String>(element, "playerId")?: ""
        roleId = readValue<String>(element, "roleId")?: ""
        serverId = readValue<String>(element, "serverId")?: ""
    }

    // Reads a primitive value of the requested type from the given key, or null when the key is absent
    // or the value has another type.
    private inline fun <reified T : Any> readValue(element: JsonElement, key: String): T? {
        if (!element.jsonObject.containsKey(key)) {
            return null
        }
        val field = JsonFieldReader.getField(element, key)
        // For String the else branch takes the primitive's raw content, so a number 42 reads as
        // "42".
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

    override fun toString(): String {
        // The default Json skips values equal to their defaults, so an empty serverId is left out
        // of the output.
        return Json.encodeToString(serializer(), this)
    }
}
