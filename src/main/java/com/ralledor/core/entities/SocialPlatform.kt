/*
 * Platforms content can be shared to; platform is the lowercase name.
 */
package com.ralledor.core.entities

enum class SocialPlatform(val platform: String) {
    FACEBOOK("facebook"),
    LINE("line"),
    VK("vk"),
    WHATSAPP("whatsapp"),
    KAKAO("kakao"),
    MESSENGER("messenger"),
    UNKNOWN("unknown")
}
