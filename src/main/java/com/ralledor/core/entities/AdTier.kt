/*
 * Builds an ad tier from a JSON object: the constructor reads the adType string and a levels array
 * through readField, which first checks that the key exists and then converts the primitive to the
 * requested Kotlin type. Levels without a tier name are dropped.
 */
package com.ralledor.core.entities

import com.ralledor.core.JsonLookup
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

/** Reads a primitive field as [T]; null when the key is absent or the value has another type. */
private inline fun <reified T : Any> readField(element: JsonElement, key: String): T? {
    if (!element.jsonObject.containsKey(key)) return null
    val field = JsonLookup.field(element, key)
    // Dispatches on the reified type; any type not listed gets the primitive's raw content, so
    // String reads return the text.
    val value: Any? = when (T::class) {
        Boolean::class -> field.jsonPrimitive.booleanOrNull
        Int::class -> field.jsonPrimitive.intOrNull
        Long::class -> field.jsonPrimitive.longOrNull
        Double::class -> field.jsonPrimitive.doubleOrNull
        Float::class -> field.jsonPrimitive.floatOrNull
        else -> field.jsonPrimitive.content
    }
    return value as? T
}

@Serializable
class AdTier {
    var adType: AdType = AdType.UNKNOWN
    var levels: List<Level> = listOf()

    @Serializable
    data class Level(
        val tierName: String, val eCPMFloor: Double
    )

    constructor(
        element: JsonElement
    ) {
        // Absent or unrecognised adType values resolve to UNKNOWN.
        adType = AdType.getEnumByValue(
            readField<String>(
                element, "adType"
            ) ?: ""
        )

        // A missing levels key gives an empty list; [{tierName:"gold"},{eCPMFloor:2.5}] yields one
        // Level("gold", 0.0).
        levels = element.jsonObject["levels"]?.jsonArray?.mapNotNull { levelEl ->
            val tierName = readField<String>(
                levelEl, "tierName"
            ) ?: ""
            val ecpm = readField<Double>(
                levelEl, "eCPMFloor"
            ) ?: 0.0
            if (tierName.isNotEmpty()) Level(tierName, ecpm) else null
        } ?: listOf()
    }
}
