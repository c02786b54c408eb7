package com.ralledor.core.entities

import kotlinx.serialization.Serializable

/**
 * The game's current role, as set through setGameRole. The JSON keys are the property names, both
 * in toString and in the roles the server lists for a login history entry.
 */
@Serializable
data class GameRole(
    val roleId: String = "",
    val roleName: String = "",
    val serverId: String = "",
    val serverName: String = "",
    val serverType: ServerType = ServerType.ALL,
    val level: Int = 0,
    val vipLevel: Int = 0,
    val coins: Int = 0,
    val isFirstLogin: Boolean = false,
) {
    fun deepCopy() = copy()

    override fun toString() = json.encodeToString(serializer(), this)
}
