/*
 * Builds a serializable platform record from a JSON object, filling absent fields with defaults,
 * and toString renders it back as JSON text. A private helper reads string fields, returning null
 * for missing keys.
 */
package com.ralledor.core.entities

import com.ralledor.core.getElement
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

@Serializable
class VerifiablePlatform() {
    var platform: RevealedPlatform = RevealedPlatform.UNKNOWN
    var nickname: String = ""
    var uuid: String = ""


    constructor(ele: JsonElement) : this() {
        // An absent platform key passes an empty string, with UNKNOWN as the fallback.
        platform = RevealedPlatform.getEnumByValue(ele.getString("platform") ?: "", RevealedPlatform.UNKNOWN)
        // A missing or blank nickname falls back to the platform's enum name, such as UNKNOWN.
        nickname = ele.getString("nickname")?.takeIf { it.isNotBlank() } ?: platform.name
        uuid = ele.getString("uuid") ?: ""

    }

    override fun toString(): String {
        return json.encodeToString(serializer(), this)
    }
}

// Reads a field's primitive content, or null when the object has no such key.
private fun JsonElement.getString(key: String): String? {
    // Checking the key first gives callers null, so their ?: defaults apply.
    if (!jsonObject.containsKey(key)) return null
    val element = getElement(key)
    return element.jsonPrimitive.content
}
