package com.ralledor.core.entities

/**
 * A platform the remote config allows sharing to, with the link shared there.
 */
data class ShareElement(val platform: SocialPlatform, val url: String)
