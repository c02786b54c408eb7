package com.ralledor.core.entities

/**
 * The signed-in player as the game sees it.
 */
data class GamePlayer(
    val playerId: String,
    val platform: RevealedPlatform,
    val playerToken: String,
    val isFirstLogin: Boolean = false,
)
