/*
 * Defines a light color palette whose defaults go to the base Color constructor and to overridden
 * properties. A secondary constructor replaces each default with a value read from a JSON object,
 * keeping the default when the key is missing or trimBlank gives null. The private element helper
 * reads each key as a typed primitive.
 */
package com.ralledor.core.entities

import com.ralledor.core.requireField
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

class LightColor(): Color(
    "#111111",
    "#FFFFFF",
    "#555555",
    "#D9D9D9",
    "#177DDC",
    "#E9E9E9"
) {
    override var backgroundColor: String = "#F6F6F6"
    override var contentBackgroundColor: String = "#FEFEFE"
    override var highlightBackgroundColor: String = "#E9E9E9"

    //text
    override var titleColor: String = "#111111"
    override var textButtonTitleColor: String = "#177DDC"

    //button
    override var buttonBackgroundColor: String = "#177DDC"
    override var buttonHighlightBackgroundColor: String = "#1788EE"

    /**
     * Calls the no-argument constructor first, so each property already holds its default before
     * the JSON values are read.
     */
    constructor(element: JsonElement) : this() {
        this.backgroundColor = element.element<String>("background_color").trimBlank() ?: "#F6F6F6"
        this.contentBackgroundColor = element.element<String>("background_color_of_content").trimBlank() ?: "#FEFEFE"
        this.highlightBackgroundColor = element.element<String>("highlight_background_color").trimBlank() ?: "#E9E9E9"

        //text
        this.titleColor = element.element<String>("title_1").trimBlank() ?: "#111111"
        // The same key also sets both button colors below, so one JSON value drives all three;
        // only their fallbacks differ.
        this.textButtonTitleColor = element.element<String>("color_of_button").trimBlank() ?: "#177DDC"

        //button
        this.buttonBackgroundColor = element.element<String>("color_of_button").trimBlank() ?: "#177DDC"
        this.buttonHighlightBackgroundColor = element.element<String>("color_of_button").trimBlank() ?: "#1788EE"
    }

    // Reads the field as the requested primitive type; null if absent or of another type.
    private inline fun <reified T : Any> JsonElement.element(key: String): T? {
        // jsonObject throws if the receiver is not a JSON object, so a non-object element fails
        // here.
        if (!jsonObject.containsKey(key)) return null
        val field = requireField(key)
        // Dispatches on the reified type; String and any other type fall to content, which is the
        // raw text of the primitive.
        val value: Any? = when (T::class) {
            Boolean::class -> field.jsonPrimitive.booleanOrNull
            Int::class -> field.jsonPrimitive.intOrNull
            Long::class -> field.jsonPrimitive.longOrNull
            Double::class -> field.jsonPrimitive.doubleOrNull
            Float::class -> field.jsonPrimitive.floatOrNull
            else -> field.jsonPrimitive.content
        }
        // A safe cast gives null rather than throwing when a parser returned null or the value's
        // type does not match T.
        return value as? T
    }
}
