package com.ralledor.core.entities

/**
 * The way a player proves who they are, sent as "platform" to /auth/token and /player/connect.
 */
enum class Platform(val platform: String) {
    DEVICE("device"),
    REFRESH_TOKEN("refresh_token"),
    VERIFICATION_CODE("verification_code"),
    FACEBOOK("facebook"),
    GOOGLE("google"),
    VK("vk"),
    LINE("line"),
    KAKAO("kakao");

    companion object {
        /**
         * EMAIL accounts sign in with a verification code; a platform with no sign-in of its own
         * falls back to DEVICE.
         */
        fun getEnumFromRevealedPlatform(platform: RevealedPlatform): Platform =
            if (platform == RevealedPlatform.EMAIL) VERIFICATION_CODE
            else entries.find { it.name == platform.name } ?: DEVICE
    }
}
