package com.ralledor.core.entities

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The Play Integrity check: whether it runs, the request hash bound into the token, the hours
 * until the next check, and whether a failed check (or a failed preparation) is handled by the
 * dialog. Read from "playIntegrityConfig", whose keys are these property names.
 */
@Serializable
data class IntegrityConfig(
    val interval: Int = 0,
    val isAllowed: Boolean = false,
    val deviceHash: String = "",
    val isHandlerError: Boolean = false,
    val isHandlerPrepareError: Boolean = false,
) {
    constructor(element: JsonElement) : this(
        element.jsonObject["interval"]?.jsonPrimitive?.intOrNull ?: 0,
        element.jsonObject["isAllowed"]?.jsonPrimitive?.booleanOrNull ?: false,
        element.jsonObject["deviceHash"]?.jsonPrimitive?.contentOrNull ?: "",
        element.jsonObject["isHandlerError"]?.jsonPrimitive?.booleanOrNull ?: false,
        element.jsonObject["isHandlerPrepareError"]?.jsonPrimitive?.booleanOrNull ?: false,
    )
}
