/*
 * Event named "connected" that carries the player who connected.
 */
package com.ralledor.core.events

import com.ralledor.core.Event
import com.ralledor.core.entities.GamePlayer

class PlayerConnectedEvent(
    val player: GamePlayer
) : Event("connected")
