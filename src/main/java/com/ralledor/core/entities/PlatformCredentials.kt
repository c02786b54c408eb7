package com.ralledor.core.entities

/**
 * What a sign-in method proves. serializer() gives the fields sent as "platformCredentials" in the
 * request body, a map that the HTTP engine writes as a JSON object. uuid, where given, names the
 * account the player chose from the login history; the server refuses a sign-in into another one.
 */
abstract class PlatformCredentials(val platformNickname: String? = null) {
    abstract fun serializer(): Map<String, String>
}

class DeviceVerifiedCredentials(val uuid: String = "") : PlatformCredentials() {
    override fun serializer() = mapOf("uuid" to uuid)
}

class RefreshTokenVerifiedCredentials(val token: String, val platform: String) : PlatformCredentials() {
    override fun serializer() = mapOf("refreshToken" to token, "platform" to platform)
}

/**
 * The token a third-party sign-in gave: a Facebook access token, a Google ID token, or the VK,
 * LINE or Kakao token.
 */
class AccessTokenVerifiedCredentials(
    val token: String?,
    nickname: String?,
    val uuid: String = "",
) : PlatformCredentials(nickname) {
    override fun serializer() = mapOf("accessToken" to (token ?: ""), "uuid" to uuid)
}

class EmailCodeCredentials(val email: String, val code: String, val uuid: String = "") : PlatformCredentials(email) {
    override fun serializer() = mapOf("email" to email, "code" to code, "uuid" to uuid)
}
