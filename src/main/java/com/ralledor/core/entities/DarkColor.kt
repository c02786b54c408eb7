/*
 * Builds a dark colour palette whose fields start as fixed hex strings and can be overridden from
 * a JSON object. The JSON constructor runs the no-argument one first, then replaces each field
 * from its key through readValue and trimBlank, keeping the same default whenever that chain
 * yields null.
 */
package com.ralledor.core.entities

import com.ralledor.core.JsonFieldReader
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

class DarkColor: Color {

    override var backgroundColor: String       = "#111111"
    override var contentBackgroundColor: String       = "#202020"
    override var highlightBackgroundColor: String       = "#303030"
    override var titleColor: String        = "#FFFFFF"
    override var textButtonTitleColor: String        = "#1765AD"
    override var buttonBackgroundColor: String        = "#1765AD"
    override var buttonHighlightBackgroundColor: String        = "#1A72C4"

    constructor() : super(
        "#FFFFFF",
        "#FFFFFF",
        "#CCCCCC",
        "#303030",
        "#1765AD",
        "#303030"
    )

    /**
     * Delegating to this() first means every field already holds its default before any key is
     * read.
     */
    constructor(element: JsonElement): this() {
        backgroundColor = trimBlank(readValue<String>(element, "background_color")) ?: "#111111"

        contentBackgroundColor = trimBlank(readValue<String>(element, "background_color_of_content")) ?: "#202020"

        highlightBackgroundColor = trimBlank(readValue<String>(element, "highlight_background_color")) ?: "#303030"

        titleColor = trimBlank(readValue<String>(element, "title_1")) ?: "#FFFFFF"

        // All three button fields read "color_of_button", so one JSON value sets them together;
        // only the fallbacks differ, e.g. a missing key leaves the highlight at "#1A72C4" and the
        // other two at "#1765AD".
        textButtonTitleColor = trimBlank(readValue<String>(element, "color_of_button")) ?: "#1765AD"

        buttonBackgroundColor = trimBlank(readValue<String>(element, "color_of_button")) ?: "#1765AD"

        buttonHighlightBackgroundColor = trimBlank(readValue<String>(element, "color_of_button")) ?: "#1A72C4"
    }

    // Reads the primitive stored under the key as T; null when the key is absent or the value has another type.
    private inline fun <reified T : Any> readValue(element: JsonElement, key: String): T? {
        // A missing key returns null here, so requireField is only reached for keys that exist.
        if (!element.jsonObject.containsKey(key)) return null
        val field: JsonElement = JsonFieldReader.requireField(element, key)
        // Every caller here passes String and lands in the else branch, where content yields the
        // primitive's text even for numbers, e.g. 12 gives "12".
        val value: Any? = when (T::class) {
            Boolean::class -> field.jsonPrimitive.booleanOrNull
            Int::class -> field.jsonPrimitive.intOrNull
            Long::class -> field.jsonPrimitive.longOrNull
            Double::class -> field.jsonPrimitive.doubleOrNull
            Float::class -> field.jsonPrimitive.floatOrNull
            else -> field.jsonPrimitive.content
        }
        // as? turns a value of the wrong type into null instead of throwing.
        return value as? T
    }
}
