package com.ralledor.core.entities

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/**
 * One account this device signed in to, from /device/{deviceId}/history-accounts. Missing keys
 * keep the defaults; an unrecognised platform reads as DEVICE. lastLoginTime is the timestamp as
 * text, whether the server sends it as a number or a string.
 */
class LoginHistory(element: JsonElement) {
    val playerId: String
    val platform: RevealedPlatform
    val uuid: String
    val nickname: String
    val lastLoginTime: String
    val gameRoles: List<GameRole>
    val verifiablePlatforms: List<VerifiablePlatform>

    init {
        val obj = element.jsonObject
        fun text(key: String) = (obj[key] as? JsonPrimitive)?.contentOrNull ?: ""
        playerId = text("playerId")
        platform = RevealedPlatform.getEnumByValue(text("platform"), RevealedPlatform.DEVICE)
        uuid = text("uuid")
        nickname = text("nickname")
        lastLoginTime = text("lastLoginTime")
        gameRoles = (obj["gameRoles"] as? JsonArray)?.map { json.decodeFromJsonElement(GameRole.serializer(), it) } ?: emptyList()
        verifiablePlatforms = (obj["verifiablePlatforms"] as? JsonArray)?.map { VerifiablePlatform(it) } ?: emptyList()
    }
}
