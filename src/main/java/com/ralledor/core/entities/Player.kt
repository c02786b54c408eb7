package com.ralledor.core.entities

import com.ralledor.core.CommonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/**
 * A signed-in player, read from the answer of /auth/token or /player/connect:
 * {"playerId", "platform", "playerToken": {"token", "exp"}, "refreshToken": {"token", "exp"},
 * "isFirstLogin", "email", "showPlayerName", "tipsInfo"}. The id, platform and tokens are read as
 * TokenData reads them, so an answer without either token throws. The player counts as expired
 * once the player token's exp (epoch seconds) has passed.
 */
class Player(element: JsonElement) {
    val tokenData = TokenData(element)
    val playerId: String = tokenData.playerId
    val platform: RevealedPlatform = tokenData.platform
    val playerToken: String = tokenData.playerToken.token
    val isFirstLogin: Boolean
    val email: String?
    val showPlayerName: String
    val tipsInfo: TipsInfo

    init {
        val obj = element.jsonObject
        isFirstLogin = (obj["isFirstLogin"] as? JsonPrimitive)?.booleanOrNull ?: false
        email = (obj["email"] as? JsonPrimitive)?.contentOrNull
        showPlayerName = (obj["showPlayerName"] as? JsonPrimitive)?.contentOrNull ?: ""
        tipsInfo = (obj["tipsInfo"] as? JsonObject)?.let { TipsInfo(it) } ?: TipsInfo()
    }

    val isExpired: Boolean
        get() = tokenData.playerToken.exp <= CommonUtils.nowSeconds()

    val reveal: GamePlayer
        get() = GamePlayer(playerId, platform, playerToken, isFirstLogin)
}
