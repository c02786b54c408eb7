package com.ralledor.core.entities

import kotlinx.serialization.Serializable

/**
 * The kind of game server a role is on.
 */
@Serializable
enum class ServerType {
    ALL
}
