/*
 * The element must be a JSON object, else jsonObject throws IllegalArgumentException; a key mapped
 * to JSON null returns JsonNull rather than failing.
 */
package com.ralledor.core

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject

/**
 * Retrieves a field from a JSON element, failing if not present.
 *
 * @param element The JSON element to read from
 * @param key The field key to retrieve
 * @return The JSON value for the given key
 * @throws NullPointerException if the field is not present
 */
fun requireField(
    element: JsonElement,
    key: String,
): JsonElement {
    val obj = element.jsonObject
    return obj[key]!!
}

/** The reader above, under the names its callers use. */
object JsonFieldReader {
    fun requireField(element: JsonElement, key: String): JsonElement = com.ralledor.core.requireField(element, key)

    fun read(element: JsonElement, key: String): JsonElement = requireField(element, key)

    fun getElement(element: JsonElement, key: String): JsonElement = requireField(element, key)

    fun readField(element: JsonElement, key: String): JsonElement = requireField(element, key)

    fun getField(element: JsonElement, key: String): JsonElement = requireField(element, key)
}

object JsonLookup {
    fun field(element: JsonElement, key: String): JsonElement = requireField(element, key)
}

fun getFieldElement(element: JsonElement, key: String): JsonElement = requireField(element, key)

fun JsonElement.field(key: String): JsonElement = requireField(this, key)

@JvmName("requireFieldOf")
fun JsonElement.requireField(key: String): JsonElement = requireField(this, key)

fun JsonElement.getElement(key: String): JsonElement = requireField(this, key)
