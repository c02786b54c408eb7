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
): Any {
    val obj = element.jsonObject
    return obj[key]!!
}
