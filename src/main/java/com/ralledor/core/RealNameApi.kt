/*
 * Checks a player's real-name profile against a publisher host separate from the game API.
 * checkRealName takes a bearer token from preferences. Its promise resolves only when
 * data.is_complete is a non-zero integer; every other outcome rejects with
 * HHGamesUnRealNameReason. buildUpdateUrl builds an update URL on the same base host.
 */
package com.ralledor.core

import com.ralledor.core.entities.RealNameCredentials
import com.ralledor.core.network.HttpMethod
import com.ralledor.core.network.RestfulHttpEngine
import com.ralledor.core.reasons.HHGamesUnRealNameReason
import com.ralledor.core.utils.Promise

import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal class RealNameApi(httpEngine: RestfulHttpEngine) : RestApi(httpEngine) {
	// The publisher's host, unless the package setting "hhGamesServerUrl" names another.
	private val baseUrl = GlobalState.getPrefs().get("hhGamesServerUrl").ifEmpty { "https://cp.publisher.example" }

	fun checkRealName(accountId: String): Promise<Unit> {
		val authToken = GlobalState.getPrefs().get("hhGameToken")

		// Rejects at once, without sending a request, when no token is stored.
		if (authToken.isEmpty()) {
			return Promise.rejectedPromise(Throwable("Token is empty"))
		}

		val promise = Promise<Unit>()

		// Unlike the game API calls, this passes an explicit baseUrl and an empty version.
		this.request(
			baseUrl = baseUrl,
			version = "",
			path = "/api/v1/user/profile/$accountId/check",
			method = HttpMethod.GET,
			headers = mapOf(
				"Accept" to "application/json",
				"Authorization" to "Bearer $authToken"
			),
		).then {
			val dataKey = "data"
			if (!it.jsonObject.containsKey(dataKey)) {
				promise.reject(HHGamesUnRealNameReason("The 'data' node is missing."))
				return@then
			}

			val data = it.jsonObject[dataKey]
			if (data == null) {
				promise.reject(HHGamesUnRealNameReason("The 'data' node has no value."))
				return@then
			}

			val key = "is_complete"
			val status =
				if (!data.jsonObject.containsKey(key)) null
				else JsonFieldReader.read(data, key).jsonPrimitive.intOrNull

			// Any non-zero value counts as complete
			if (status != null && status != 0) {
				promise.resolve(Unit)
			} else {
				promise.reject(HHGamesUnRealNameReason("User info is not complete"))
			}
		}.otherwise {
			// Failures of the request itself are also reported as real-name rejections carrying
			// the error message.
			promise.reject(HHGamesUnRealNameReason(it.message ?: "Unknow"))
		}

		return promise
	}

	fun buildUpdateUrl(credentials: RealNameCredentials): String {
		val path = "/v2/user/profile/${credentials.hhGamesAccountId}/update?"
		// Joins the pairs with "&" as given, after the "?" already in the path; for example, {a=1,
		// b=2} gives "a=1&b=2".
		val params = credentials.hhGamesParams.toList().joinToString("&") { "${it.first}=${it.second}" }
		return "$baseUrl$path$params"
	}
}
