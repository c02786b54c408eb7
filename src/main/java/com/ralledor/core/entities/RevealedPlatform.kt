package com.ralledor.core.entities

import kotlinx.serialization.Serializable

/**
 * The platform of an account as the server reports it. JSON from the server names it by
 * [platform] ("google"), while this SDK's own kotlinx and Gson JSON writes the constant name
 * ("GOOGLE"); getEnumByValue reads both.
 */
@Serializable
enum class RevealedPlatform(val platform: String) {
    DEVICE("device"),
    GOOGLE("google"),
    FACEBOOK("facebook"),
    APPLE("apple"),
    EMAIL("email"),
    VK("vk"),
    LINE("line"),
    KAKAO("kakao"),
    UNKNOWN("unknown");

    companion object {
        fun getEnumByValue(value: String, default: RevealedPlatform): RevealedPlatform =
            entries.find { it.platform.equals(value, ignoreCase = true) } ?: default
    }
}
