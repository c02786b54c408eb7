package com.ralledor.core

import com.ralledor.core.events.EventHub
import com.ralledor.core.events.PlayerConnectedEvent
import com.ralledor.core.events.PlayerSwitchedEvent
import com.ralledor.core.events.ShareFinishedEvent

/** The hubs of the events that the core and the SDK raise in the background, for the game to follow. */
class BackgroundEvents {
    val playerConnected = EventHub<PlayerConnectedEvent>()
    val playerSwitched = EventHub<PlayerSwitchedEvent>()
    val shareFinished = EventHub<ShareFinishedEvent>()
    val fetchConfigFinished = EventHub<FetchConfigFinishedEvent>()
}
