package com.ralledor.core.entities

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The game's contact points from the common configs: support email, official website and social pages. */
class SocialMedia(
    val customerEmail: String = "",
    val officialWebsite: String = "",
    val officialWebsiteBonus: Boolean = false,
    val socialMediaList: List<Item> = emptyList(),
) {
    /** platform names the page ("youtube", "x", "discord", ...), link is its URL. */
    @Serializable
    class Item(val platform: String = "", val link: String = "")

    constructor(element: JsonElement) : this(
        element.jsonObject["customerEmail"]?.jsonPrimitive?.contentOrNull ?: "",
        element.jsonObject["officialWebsite"]?.jsonPrimitive?.contentOrNull ?: "",
        element.jsonObject["officialWebsiteBonus"]?.jsonPrimitive?.booleanOrNull ?: false,
        element.jsonObject["socialMediaList"]?.jsonArray?.map { json.decodeFromJsonElement(Item.serializer(), it) }
            ?: emptyList(),
    )

    // The cached common configs; nothing cached yet gives every default.
    constructor(value: String) : this(if (value.isBlank()) emptyJsonElement else json.parseToJsonElement(value))
}
