package com.ralledor.core

import com.ralledor.core.entities.emptyJsonElement
import com.ralledor.core.network.HttpMethod
import com.ralledor.core.network.RestfulHttpEngine
import com.ralledor.core.reasons.BadResponseReason
import com.ralledor.core.reasons.CredentialMismatchReason
import com.ralledor.core.reasons.DeviceBlockReason
import com.ralledor.core.reasons.HttpErrorReason
import com.ralledor.core.reasons.IPBlockReason
import com.ralledor.core.reasons.PlayerBlockReason
import com.ralledor.core.reasons.PlayerAlreadyExistReason
import com.ralledor.core.reasons.RefreshTokenInvalidReason
import com.ralledor.core.reasons.UserNotExistReason
import com.ralledor.core.reasons.UuidNonidenticalReason
import com.ralledor.core.reasons.VerificationCodeInvalidReason
import com.ralledor.core.utils.Promise
import com.ralledor.core.utils.PromiseInterface
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/**
 * The base of the services that call the SDK's backend through the engine's HTTP engine. The URL
 * is baseUrl + version + path, where the base URL is the package setting "serverUrl" (the host's
 * manifest meta-data). Each request carries the client info as JSON in "X-Client-Info" and, once
 * a player is signed in, the player token as a bearer; a caller's own headers take precedence.
 * An answer resolves as its JSON (an empty body as an empty object). An error answer with a body
 * {"code": <int>, "message": "..."} whose code is one of [errorReasons] rejects with that reason;
 * any other failure keeps the engine's reason, such as HttpErrorReason, and one without an answer
 * also has the engine prompt the network error.
 */
open class RestApi(private val httpEngine: RestfulHttpEngine) {
    fun request(
        path: String,
        params: Map<String, Any?> = emptyMap(),
        method: HttpMethod = HttpMethod.POST,
        headers: Map<String, String> = emptyMap(),
        version: String = DEFAULT_VERSION,
        baseUrl: String = GlobalState.getPrefs().get("serverUrl"),
    ): PromiseInterface<JsonElement> {
        val promise = Promise<JsonElement>()
        httpEngine.requestAsync(
            baseUrl + version + path,
            { response ->
                try {
                    promise.resolve(if (response.body.isBlank()) emptyJsonElement else Json.parseToJsonElement(response.body))
                } catch (e: IllegalArgumentException) {
                    promise.reject(BadResponseReason("Unreadable answer from $path: ${e.message}"))
                }
            },
            { error ->
                // No answer at all (statusCode -1): the engine tells the player the network failed.
                if ((error as? HttpErrorReason)?.statusCode == -1) GlobalState.engine?.promptNetworkError()
                promise.reject(toReason(error))
            },
            method,
            clientHeaders() + headers,
            params,
            TIMEOUT_MILLIS,
        )
        return promise
    }

    private fun clientHeaders(): Map<String, String> {
        val headers = mutableMapOf("Accept" to "application/json", "X-Client-Info" to GlobalState.buildClientInfo().toString())
        GlobalState.player?.let { headers["Authorization"] = "Bearer ${it.playerToken}" }
        return headers
    }

    companion object {
        const val DEFAULT_VERSION = "/api/v1.0"
        const val TIMEOUT_MILLIS = 15_000L

        /** The backend's error codes, with the reasons the screens tell apart. */
        private val errorReasons: Map<Int, (String) -> Throwable> = mapOf(
            1001 to ::UserNotExistReason,
            1002 to ::UuidNonidenticalReason,
            1003 to ::VerificationCodeInvalidReason,
            1004 to ::CredentialMismatchReason,
            1005 to ::PlayerAlreadyExistReason,
            1006 to ::RefreshTokenInvalidReason,
            1007 to ::PlayerBlockReason,
            1008 to ::IPBlockReason,
            1009 to ::DeviceBlockReason,
        )

        private fun toReason(error: Throwable): Throwable {
            if (error !is HttpErrorReason) return error
            val body = try {
                Json.parseToJsonElement(error.body) as? JsonObject
            } catch (e: IllegalArgumentException) {
                null
            } ?: return error
            val reason = (body["code"] as? JsonPrimitive)?.intOrNull?.let { errorReasons[it] } ?: return error
            return reason((body["message"] as? JsonPrimitive)?.contentOrNull ?: error.errorMessage)
        }
    }
}
