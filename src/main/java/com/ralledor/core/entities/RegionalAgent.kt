package com.ralledor.core.entities

/**
 * The publisher whose real-name check applies in the player's region; NONE has no check.
 */
enum class RegionalAgent {
    NONE,
    HHGAMES;

    companion object {
        var current = NONE
    }
}
