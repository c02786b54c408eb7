/*
 * Wraps the game's configuration endpoints. Each public method builds a path from the client
 * info's game code and sends it through the inherited request helper. It then passes the JSON
 * result to a companion handler. The handlers save the raw JSON in the key-value store under fixed
 * keys and build typed entities. The social-media handler also writes dynamic terms into the
 * remote config, but only when GlobalState can supply one, whether already held or stored.
 */
package com.ralledor.core

import com.ralledor.core.entities.DynamicTerms
import com.ralledor.core.entities.PlayIntegrityStatus
import com.ralledor.core.entities.RemoteGameConfig
import com.ralledor.core.entities.SocialMedia
import com.ralledor.core.network.HttpMethod
import com.ralledor.core.network.RestfulHttpEngine
import com.ralledor.core.utils.PromiseInterface
import com.ralledor.core.utils.Rejectable

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal class GameConfigApi(httpEngine: RestfulHttpEngine) : RestApi(httpEngine) {
	fun fetchCommonConfigs(): PromiseInterface<SocialMedia> =
		this.request(
			path = "/game/${GlobalState.buildClientInfo().gameCode}/${GlobalState.language.lang}/common-configs",
			method = HttpMethod.GET,
			version = "/api/v2.0"
		).then(::storeSocialMediaConfig)

	fun fetchConfigurations(): PromiseInterface<RemoteGameConfig> =
		this.request(
			path = "/game/${GlobalState.buildClientInfo().gameCode}/configurations",
			method = HttpMethod.GET,
			version = "/api/v2.0"
		).then(::storeRemoteGameConfig)

	/**
	 * Unlike the other calls, this passes no version, leaving it to the request helper's default.
	 */
	fun fetchThirdPartyTokens(): PromiseInterface<Unit> =
		this.request(
			path = "/game/${GlobalState.buildClientInfo().gameCode}/third-party-tokens",
			method = HttpMethod.GET
		).then(::storeThirdPartyTokens)

	fun verifyIntegrity(token: String): PromiseInterface<PlayIntegrityStatus> =
		this.request(
			path = "/game/${GlobalState.buildClientInfo().gameCode}/verifyIntegrity",
			method = HttpMethod.POST,
			params = mapOf("integrityToken" to token),
		).then(::parsePlayIntegrityStatus)

	companion object {
		@Suppress("UNUSED_PARAMETER")
		private fun parsePlayIntegrityStatus(rejectable: Rejectable, data: JsonElement): PlayIntegrityStatus {
			val statusKey = "status"

			// A missing "status" key gives null, which becomes code 0 below; a non-numeric status
			// makes toInt throw.
			val status =
				if (!data.jsonObject.containsKey(statusKey)) null
				else JsonFieldReader.read(data, statusKey).jsonPrimitive.content

			val code = status?.toInt() ?: 0
			// Unmatched status codes fall back to UNKNOWN_ERROR
			return PlayIntegrityStatus.entries.let { statuses ->
				statuses.firstOrNull { it.value == code } ?: PlayIntegrityStatus.UNKNOWN_ERROR
			}
		}

		@Suppress("UNUSED_PARAMETER")
		private fun storeRemoteGameConfig(rejectable: Rejectable, data: JsonElement): RemoteGameConfig {
			// The raw JSON is saved first so that GlobalState.remoteGameConfig can rebuild the
			// entity from the store later.
			GlobalState.getStore().put("remoteGameConfig", Json.encodeToString(data))
			return RemoteGameConfig(data)
		}

		@Suppress("UNUSED_PARAMETER")
		private fun storeThirdPartyTokens(rejectable: Rejectable, data: JsonElement) {
			GlobalState.getStore().put("third-party-tokens", Json.encodeToString(data))
			// Reloads the lazily held tokens in place; if this is the first access, the holder is
			// created from the entry just written.
			GlobalState.thirdPartyTokensHolder.value.reload(data)
		}

		@Suppress("UNUSED_PARAMETER")
		private fun storeSocialMediaConfig(rejectable: Rejectable, data: JsonElement): SocialMedia {
			// The terms attach only when a remote config is set or stored; otherwise they survive
			// only in the raw JSON saved below.
			GlobalState.remoteGameConfig?.let {
				val dynamicTerms = "dynamicTerms"
				if (data.jsonObject.containsKey(dynamicTerms)) {
					it.dynamicTerms = DynamicTerms(JsonFieldReader.read(data, dynamicTerms))
				}
			}

			GlobalState.getStore().put("socialMediaConfig", Json.encodeToString(data))
			return SocialMedia(data)
		}
	}
}
