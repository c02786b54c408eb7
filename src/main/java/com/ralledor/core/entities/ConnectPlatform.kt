package com.ralledor.core.entities

/**
 * A platform the current account can be connected to; ALL lets the player choose.
 */
enum class ConnectPlatform(val platform: String) {
    ALL("all"),
    FACEBOOK("facebook"),
    APPLE("apple"),
    GOOGLE("google"),
    EMAIL("email"),
    LINE("line"),
    KAKAO("kakao"),
    VK("vk");

    companion object {
        fun getEnumByValue(value: String, default: ConnectPlatform): ConnectPlatform =
            entries.find { it.platform.equals(value, ignoreCase = true) } ?: default
    }
}
