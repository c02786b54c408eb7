/*
 * Reads one platform's settings from a JSON object: weighted and maxEcpmSampleCount are parsed as
 * integers with defaults of 0 and 10, and each tiers array element becomes an AdTier.
 */
package com.ralledor.core.entities

import com.ralledor.core.getFieldElement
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
import kotlin.reflect.KClass

@Serializable
class AdPlatformConfig {
    var weighted: Int = 0
    var maxEcpmSampleCount: Int = 10
    var tiers: List<AdTier> = emptyList()

    constructor(element: JsonElement) {
        // Reads the field as the requested type; anything not an Int falls back to the default
        val weightedValue: Int? = if (!element.jsonObject.containsKey("weighted")) {
            null
        } else {
            val field = getFieldElement(element, "weighted")
            // The type is fixed to Int, so only the Int branch runs; a field element that is not a
            // JSON primitive makes jsonPrimitive throw instead of defaulting.
            val type: KClass<*> = Int::class
            val value: Any? = when (type) {
                Boolean::class -> field.jsonPrimitive.booleanOrNull
                Int::class -> field.jsonPrimitive.intOrNull
                Long::class -> field.jsonPrimitive.longOrNull
                Double::class -> field.jsonPrimitive.doubleOrNull
                Float::class -> field.jsonPrimitive.floatOrNull
                else -> field.jsonPrimitive.content
            }
            value as? Int
        }
        // A missing key and non-integer content both end here as 0, so a weighted of 2.5 gives 0.
        weighted = weightedValue ?: 0

        if (element.jsonObject.containsKey(AdPlatformConfig::maxEcpmSampleCount.name)) {
            val field = getFieldElement(element, AdPlatformConfig::maxEcpmSampleCount.name)
            val type: KClass<*> = Int::class
            val value: Any? = when (type) {
                Boolean::class -> field.jsonPrimitive.booleanOrNull
                Int::class -> field.jsonPrimitive.intOrNull
                Long::class -> field.jsonPrimitive.longOrNull
                Double::class -> field.jsonPrimitive.doubleOrNull
                Float::class -> field.jsonPrimitive.floatOrNull
                else -> field.jsonPrimitive.content
            }
            // A present but non-integer value resets to 10, while an absent key keeps the
            // initializer's 10.
            maxEcpmSampleCount =
                (value as? Int)
                    ?: 10
        }

        // A missing tiers key yields an empty list, but a present non-array value, including JSON
        // null, makes jsonArray throw.
        tiers =
            element.jsonObject[AdPlatformConfig::tiers.name]?.jsonArray?.map { AdTier(it) }
                ?: emptyList()
    }
}
