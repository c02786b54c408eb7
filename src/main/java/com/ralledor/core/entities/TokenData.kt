/*
 * Holds a player's id, platform, player token and refresh token, and rebuilds them from JSON kept
 * under the "token_data" key in the shared store. The four-argument constructor reads that stored
 * entry through last whenever the given refresh token cannot be reused. toString writes the
 * fields as JSON, which the JSON constructor reads back. clear, isEmpty and isNotEmpty look only
 * at the stored entry, never at this instance's fields.
 */
package com.ralledor.core.entities

import com.ralledor.core.CommonUtils
import com.ralledor.core.GlobalState
import com.ralledor.core.JsonFieldReader
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

@Serializable
class TokenData() {
    var playerToken: PlayerToken = PlayerToken("", 0)
    var refreshToken: RefreshToken = RefreshToken("", 0)
    var platform: RevealedPlatform = RevealedPlatform.UNKNOWN
    var playerId: String = ""

    /**
     * Expiry is in seconds and the test is strict, so exp 1000 with now at 1000 counts as expired.
     */
    constructor(playerId: String, platform: RevealedPlatform, playerToken: PlayerToken, refreshToken: RefreshToken) : this() {
        this.playerId = playerId
        this.platform = platform
        this.playerToken = playerToken
        // An empty or expired refresh token falls back to the stored one
        this.refreshToken = if (refreshToken.token.isNotEmpty() && refreshToken.exp > CommonUtils.nowSeconds()) {
            refreshToken
        } else {
            // If nothing is stored, this gives a default token with an empty value and exp 0.
            TokenData.last.refreshToken
        }
    }

    constructor(element: JsonElement) : this() {
        if (element.jsonObject.containsKey("platform")) {
            // A missing key leaves UNKNOWN, but an unrecognised value gets DEVICE as the fallback.
            this.platform = RevealedPlatform.getEnumByValue(JsonFieldReader.requireField(element, "platform").jsonPrimitive.content, RevealedPlatform.DEVICE)
        }
        if (element.jsonObject.containsKey("playerToken")) {
            val rawToken = JsonFieldReader.requireField(element, "playerToken")
            val token = if (rawToken.jsonObject.containsKey("token")) JsonFieldReader.requireField(rawToken, "token").jsonPrimitive.content else ""
            // An exp that is not an Int, such as "abc" or a number past Int range, becomes 0.
            val exp = if (rawToken.jsonObject.containsKey("exp")) JsonFieldReader.requireField(rawToken, "exp").jsonPrimitive.intOrNull ?: 0 else 0
            this.playerToken = PlayerToken(
                token, exp
            )
        }
        if (element.jsonObject.containsKey("refreshToken")) {
            val rawToken = JsonFieldReader.requireField(element, "refreshToken")
            val token = if (rawToken.jsonObject.containsKey("token")) JsonFieldReader.requireField(rawToken, "token").jsonPrimitive.content else ""
            val exp = if (rawToken.jsonObject.containsKey("exp")) JsonFieldReader.requireField(rawToken, "exp").jsonPrimitive.intOrNull ?: 0 else 0
            this.refreshToken = RefreshToken(
                token, exp
            )
        }
        if (element.jsonObject.containsKey("playerId")) {
            this.playerId = JsonFieldReader.requireField(element, "playerId").jsonPrimitive.content
        }
        // A JSON object with either token key passes, even if that token is empty. A non-object
        // element has already failed at jsonObject.
        if (!element.jsonObject.containsKey("playerToken") && !element.jsonObject.containsKey("refreshToken")) {
            throw IllegalArgumentException("Invalid token format")
        }
    }

    companion object {
        val last: TokenData
            get() {
                val str = GlobalState.keyValueCache.get("token_data")
                // Stored text that is malformed or has neither token key throws instead of
                // returning a default.
                return if (str.isNotEmpty()) TokenData(Json.parseToJsonElement(str)) else TokenData()
            }
    }

    /**
     * The instance keeps its fields, but isEmpty and last now see nothing stored.
     */
    fun clear() {
        GlobalState.keyValueCache.put("token_data", "")
    }

    fun isEmpty(): Boolean {
        return GlobalState.keyValueCache.get("token_data").isEmpty()
    }

    fun isNotEmpty(): Boolean {
        return isEmpty().not()
    }

    override fun toString(): String {
        return Json.encodeToString(serializer(), this)
    }
}
