/*
 * Runs the player login flows and settles each caller's Promise through promise chains. login()
 * and fetchLoginHistory() both end by passing the caller's promise to a DelegationFactory
 * delegation: a history delegation when history accounts exist and the remote config allows them,
 * and the default one otherwise or when fetching fails. autoLogin() picks a token request from
 * TokenData.last, then resolves or rejects based on the player's tips status. requestToken() posts
 * the credentials, builds the Player from the response and logs the login. History accounts are
 * kept in HistoryCache, which several of these paths read and write.
 */
package com.ralledor.core

import com.ralledor.core.entities.DeviceVerifiedCredentials
import com.ralledor.core.entities.LoginHistory
import com.ralledor.core.entities.Platform
import com.ralledor.core.entities.PlatformCredentials
import com.ralledor.core.entities.Player
import com.ralledor.core.entities.RefreshTokenVerifiedCredentials
import com.ralledor.core.entities.TipsStatus
import com.ralledor.core.entities.TokenData
import com.ralledor.core.network.HttpMethod
import com.ralledor.core.network.RestfulHttpEngine
import com.ralledor.core.reasons.BadResponseReason
import com.ralledor.core.reasons.PlayerFrozenReason
import com.ralledor.core.reasons.PlayerWarningReason
import com.ralledor.core.reasons.RefreshTokenInvalidReason
import com.ralledor.core.utils.Promise
import com.ralledor.core.utils.PromiseInterface
import com.ralledor.core.utils.Rejectable

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/**
 * The companion helpers take the service as an explicit argument when they need to issue further
 * requests.
 */
class LoginService(httpEngine: RestfulHttpEngine) : RestApi(httpEngine)  {
    // Delegates to the login history when it has records and is allowed, otherwise to the default flow
    fun login(): Promise<Player> {
        // The outer promise is settled only by the chain below; if fetchPlayer's promise is
        // rejected, a second default delegation takes over the caller's promise.
        val promise = Promise<Player>()
        fetchPlayer(this)
            .then { pi, player->
                resolvePlayer(promise, pi, player)
            }
            .otherwise { pi, reason ->
                delegateOnPlayerError(promise, pi, reason);
            }

        return promise
    }

    // Delegates to the login history records when login history is allowed
    fun fetchLoginHistory(): Promise<Player> {
        val promise = Promise<Player>()
        // A missing remote config counts as not allowed, so until the config is loaded this always
        // takes the default flow.
        if (GlobalState.remoteGameConfig?.loginHistoryAllowed ?: false) {
            // Unlike login(), the flag is checked before fetching, so no request is made when
            // history is disallowed, and delegateHistory only has to test for emptiness.
            getHistoryAccounts()
                .then { pi, histories->
                    delegateHistory(promise, pi, histories)
                }
                .otherwise { pi, reason ->
                    delegateOnHistoryError(promise, pi, reason)
                }
        } else {
            DelegationFactory.forDefault().takeDelegation(promise)
        }

        return promise
    }

    fun getHistoryAccounts(): PromiseInterface<Array<LoginHistory>> {
        // Only a non-empty cache short-circuits; an empty array cached from an earlier fetch still
        // triggers a new request on every call.
        return if (HistoryCache.accounts.isNotEmpty()) {
            Promise.resolvedPromise(HistoryCache.accounts)
        } else {
            // On a cache miss the history is fetched for this device, and parseHistoryAccounts
            // stores the result in HistoryCache before the chain yields it.
            val deviceId = GlobalState.buildClientInfo().deviceId
            // /device/{deviceId}/history-accounts
            request("/device/${deviceId}/history-accounts", method = HttpMethod.GET)
                .then ({ _, response->
                    parseHistoryAccounts(response)
                })
        }
    }

    fun autoLogin(): Promise<Player> {
        val promise = Promise<Player>()

        // No stored token means a first login with device credentials; otherwise the stored
        // refresh token is exchanged, keeping the platform it was issued for.
        val loginSourcePromise: PromiseInterface<Player> = if (TokenData.last.isEmpty()) {
            requestToken(Platform.DEVICE, DeviceVerifiedCredentials())
        } else {
            // An expired refresh token rejects at once with no network call, and the rejection
            // reaches the caller through onLoginFailure like any request failure.
            if (TokenData.last.refreshToken.isExpired()) {
                Promise.rejectedPromise(RefreshTokenInvalidReason("Refresh token expired"))
            } else {
                requestToken(
                    Platform.REFRESH_TOKEN,
                    RefreshTokenVerifiedCredentials(
                        TokenData.last.refreshToken.token,
                        TokenData.last.platform.platform
                    )
                )
            }
        }

        // A token that arrives still has to pass the tips-status check, so a warned or frozen
        // player fails autoLogin even though the request succeeded.
        loginSourcePromise
            .then { pi, player ->
                resolvePlayerTips(promise, pi, player)
            }
            .otherwise { pi, reason ->
                onLoginFailure(promise, this@LoginService, pi, reason)
            }

        return promise
    }

    fun requestToken(platform: Platform, credentials: PlatformCredentials): Promise<Player> {
        // The credentials supply both the platform-specific credential payload and the nickname,
        // so the body's shape depends on which PlatformCredentials subtype is passed.
        val body = mutableMapOf(
            "platform" to platform.platform,
            "platformCredentials" to credentials.serializer(),
            "platformNickname" to credentials.platformNickname,
        )

        val promise = Promise<Player>()

        request("/auth/token", body)
            .then { pi, response ->
                onTokenLoginSuccess(promise, platform, credentials, pi, response)
            }
            .otherwise { pi, err ->
                rejectWithError(promise, pi, err)
            }

        return promise
    }

    companion object {

        private fun resolvePlayer(promise: Promise<Player>, pi: Rejectable, player: Player) {
            promise.resolve(player)
        }

        /**
         * Only NORMAL resolves: WARNING rejects with PlayerWarningReason, FROZEN with
         * PlayerFrozenReason, and any other status with BadResponseReason.
         */
        private fun resolvePlayerTips(promise: Promise<Player>, pi: Rejectable, player: Player) {
            val status = player.tipsInfo.status

            if (status == TipsStatus.NORMAL) {
                promise.resolve(player)
            } else {
                when (status) {
                    TipsStatus.WARNING -> {
                        promise.reject(PlayerWarningReason("Warning"))
                    }
                    TipsStatus.FROZEN -> {
                        promise.reject(PlayerFrozenReason("Frozen"))
                    }
                    else -> {
                        promise.reject(BadResponseReason("UnKnow"))
                    }
                }

            }
        }

        /**
         * Both conditions must hold; for example, two cached accounts with loginHistoryAllowed
         * false still go to the default delegation.
         */
        private fun resolveHistory(promise: Promise<Player>, pi: Rejectable, histories: Array<LoginHistory>) {
            val delegation = if (
                histories.isNotEmpty()
                && (GlobalState.remoteGameConfig?.loginHistoryAllowed ?: false)
            ) {
                DelegationFactory.forHistory(histories)
            } else {
                DelegationFactory.forDefault()
            }
            delegation.takeDelegation(promise)
        }

        /**
         * A failed history fetch does not fail login, because the error branch also hands the
         * promise to the default delegation.
         */
        private fun fetchPlayer(service: LoginService): Promise<Player> {
            val promise = Promise<Player>()
            service.getHistoryAccounts()
                .then { pi, histories ->
                    resolveHistory(promise, pi, histories)
                }
                .otherwise { pi, err ->
                    delegateOnLoginError(promise, pi, err)
                }

            return promise
        }

        private fun onTokenLoginSuccess(
            promise: Promise<Player>,
            platform: Platform,
            credentials: PlatformCredentials,
            pi: Rejectable,
            response: JsonElement
        ) {
            // The promise is resolved before the log call, so the login is logged even if the
            // caller's handlers run synchronously inside resolve.
            val player = Player(response)
            promise.resolve(player)
            // log the successful login
            PlayerLoginLogger.log(
                player,
                platform,
                "login",
                credentials
            )
        }

        /**
         * A missing "historyAccounts" key or a JSON null yields an empty array that still
         * overwrites HistoryCache; a response that is not a JSON object makes jsonObject throw.
         */
        private fun parseHistoryAccounts(response: JsonElement): Array<LoginHistory> {
            val history = ArrayList<LoginHistory>()
            if (response.jsonObject.containsKey("historyAccounts")) {
                val accounts = response.jsonObject["historyAccounts"]?.takeUnless { it is JsonNull }?.jsonArray
                accounts?.forEach {
                    history.add(LoginHistory(it))
                }
            }
            val accounts = history.toTypedArray()
            HistoryCache.accounts = accounts
            return accounts
        }

        /**
         * After rejecting, the history fetch is started and its result is ignored; its effect is
         * to fill HistoryCache so a following login() or fetchLoginHistory() can use it.
         */
        private fun onLoginFailure(promise: Promise<Player>, service: LoginService, pi: PromiseInterface<*>, err: Throwable) {
            promise.reject(err)
            service.getHistoryAccounts()
        }

        private fun rejectWithError(promise: Promise<Player>, pi: PromiseInterface<*>, err: Throwable) {
            promise.reject(err)
        }

        private fun delegateHistory(
            promise: Promise<Player>,
            pi: Rejectable,
            histories: Array<LoginHistory>
        ) {
            // Only emptiness is checked here, because fetchLoginHistory already tested
            // loginHistoryAllowed before fetching.
            val delegation = if (histories.isNotEmpty()) {
                DelegationFactory.forHistory(histories)
            } else {
                DelegationFactory.forDefault()
            }

            delegation.takeDelegation(promise)
        }

        /**
         * The error is dropped, and the default delegation takes the promise instead of rejecting
         * it.
         */
        private fun delegateOnHistoryError(promise: Promise<Player>, pi: PromiseInterface<*>, err: Throwable) {
            DelegationFactory.forDefault().takeDelegation(promise)
        }

        private fun delegateOnLoginError(promise: Promise<Player>, pi: PromiseInterface<*>, err: Throwable) {
            DelegationFactory.forDefault().takeDelegation(promise)
        }

        /**
         * Reached when the promise from fetchPlayer is rejected, so login() falls back to the
         * default flow rather than surfacing the error.
         */
        private fun delegateOnPlayerError(promise: Promise<Player>, pi: PromiseInterface<*>, err: Throwable) {
            DelegationFactory.forDefault().takeDelegation(promise)
        }
    }
}
