package com.ralledor.core.entities

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** The shared Json: toString() of the entities writes every field, and parsing skips keys a class does not hold. */
val json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}

/** An empty JSON object, the raw data of a payload that came without any. */
val emptyJsonElement: JsonElement = JsonObject(emptyMap())
