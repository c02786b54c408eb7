package com.ralledor.core.utils

import com.ralledor.core.GlobalState
import com.ralledor.core.entities.RevealedPlatform

object PlatformUtil {
    /**
     * The platforms the remote config allows signing in with, in the login screen's order; none
     * before a config is known.
     */
    fun getLoginPlatforms(): List<RevealedPlatform> {
        val config = GlobalState.remoteGameConfig ?: return emptyList()
        return mapOf(
            RevealedPlatform.GOOGLE to config.googleAllowed,
            RevealedPlatform.FACEBOOK to config.facebookAllowed,
            RevealedPlatform.EMAIL to config.emailAllowed,
            RevealedPlatform.VK to config.vkAllowed,
            RevealedPlatform.LINE to config.lineAllowed,
            RevealedPlatform.KAKAO to config.kakaoAllowed,
        ).filterValues { it }.keys.toList()
    }
}
