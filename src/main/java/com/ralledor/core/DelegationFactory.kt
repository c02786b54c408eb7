package com.ralledor.core

import com.ralledor.core.entities.LoginHistory
import com.ralledor.core.entities.Player
import com.ralledor.core.utils.PromiseInterface

/** The engine's sign-in screens that a login hands over to; each settles with the player signed in there. */
object DelegationFactory {
    private val engine: EngineInterface
        get() = checkNotNull(GlobalState.engine) { "No engine" }

    fun forDefault(): PromiseInterface<Player> = engine.showLoginView()

    fun forHistory(histories: Array<LoginHistory>): PromiseInterface<Player> = engine.showLoginHistory(histories)
}
