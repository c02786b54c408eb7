/*
 * Gates play on real-name verification for the current regional agent, and only HHGAMES is
 * handled. checkRealName consults a key-value cache entry per account and otherwise asks
 * hhGamesService, recording "1" or "0" for the result. verifyRealName wraps it with a single
 * in-flight flag. On HHGamesUnRealNameReason it has the engine prompt the player with an update
 * URL, then re-checks to refresh the cache. When enabled is false, both methods resolve
 * immediately.
 */
package com.ralledor.core

import com.ralledor.core.entities.RealNameCredentials
import com.ralledor.core.entities.RegionalAgent
import com.ralledor.core.logging.mdebug
import com.ralledor.core.reasons.HHGamesUnRealNameReason
import com.ralledor.core.utils.Promise

object RealNameVerifier {

    /**
     * True while verifyRealName is running; overlapping calls are rejected rather than queued.
     */
    var checking = false
    var enabled = true
    /**
     * Both lateinit properties must be assigned before a check reaches them, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var hhGamesService: RealNameApi
    lateinit var engine: EngineInterface

    // Return is verified
    fun checkRealName(credentials: RealNameCredentials): Promise<Unit> {
        if (!enabled) {
            return Promise.resolvedPromise(Unit)
        }
        mdebug("RegionalAgentManager: checkRealName -> credentials:$credentials")
        val promise = Promise<Unit>()

        // Any agent other than HHGAMES rejects with an unsupported-platform message.
        when (RegionalAgent.current) {
            RegionalAgent.HHGAMES -> {
                // For account id 42 the cache key is "hhGames_42".
                val hhGamesId = "hhGames_${credentials.hhGamesAccountId}"
                // Invalid credentials reject without touching the cache or the service.
                if (credentials.isHHGamesInvalid) {
                    mdebug("RegionalAgentManager: credentials is invalid")
                    promise.reject(
                        Throwable("HHGAMES Verify failed. Reason:${"credentials is invalid"}")
                    )
                } else if (GlobalState.keyValueCache.get(
                        hhGamesId
                    ) == "1") {
                    // Only the exact value "1" counts as verified; a cached "0" or a missing entry
                    // falls through to the service, so failures are never served from the cache.
                    mdebug("AccountId($hhGamesId) has realNamed")
                    return Promise.resolvedPromise(Unit)
                } else {
                    hhGamesService.checkRealName(credentials.hhGamesAccountId)
                        .then { _, _ ->
                            mdebug("RegionalAgentManager: checkRealName is HHGAMES valid")
                            GlobalState.keyValueCache.put(hhGamesId, "1")
                            promise.resolve(Unit)
                        }
                        .otherwise { _, error ->
                            mdebug("RegionalAgentManager: checkRealName is HHGAMES invalid")
                            // Every service error, not only a non-real-name result, stores "0";
                            // the next successful check overwrites it with "1".
                            GlobalState.keyValueCache.put(hhGamesId, "0")
                            promise.reject(error)
                        }
                }
            }
            else -> {
                promise.reject(
                    Throwable(" Don't support verify platform: ${RegionalAgent.current.name}")
                )
            }
        }

        return promise
    }

    // Checks the real name and prompts the player when not real-named
    fun verifyRealName(credentials: RealNameCredentials): Promise<Unit> {
        if (!enabled) {
            return Promise.resolvedPromise(Unit)
        }
        mdebug("RegionalAgentManager: verifyRealName -> isChecking:$checking")
        if (checking) {
            return Promise.rejectedPromise(Throwable("Checking real name"))
        }

        val promise = Promise<Unit>()
        // The flag is set before the check starts and stays set until the matching branch clears
        // it, which on the prompt path happens only after the re-check settles.
        checking = true
        checkRealName(credentials)
            .then { _, _ ->
                promise.resolve(Unit)
                checking = false
            }
            .otherwise { _, err ->
                if (err is HHGamesUnRealNameReason) {
                    val platform = RegionalAgent.HHGAMES
                    // The update URL comes from hhGamesService only for HHGAMES; any other agent
                    // passes an empty string to the prompt.
                    val url = if (enabled) {
                        when (RegionalAgent.current) {
                            RegionalAgent.HHGAMES -> {
                                hhGamesService.buildUpdateUrl(credentials)
                            }
                            else -> {
                                ""
                            }
                        }
                    } else {
                        ""
                    }

                    // The caller's promise follows the prompt's outcome, not the re-check's; the
                    // re-check in eventually only refreshes the cached entry before checking is
                    // cleared.
                    engine.promptRealName(credentials, platform, url)
                        .then { _, _ ->
                            promise.resolve(Unit)
                        }
                        .otherwise { _, error ->
                            promise.reject(error)
                        }
                        .eventually {
                            checkRealName(credentials)
                                .then {
                                    mdebug("RegionalAgentManager: prompt finished, recheck success")
                                }
                                .otherwise {
                                    mdebug("RegionalAgentManager: prompt finished, recheck failed")
                                }
                                .eventually {
                                    checking = false
                                }
                        }
                } else {
                    promise.reject(err)
                    checking = false
                }
            }

        return promise
    }
}
