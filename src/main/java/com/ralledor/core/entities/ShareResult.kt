/*
 * Outcome of sharing to one platform: success carries an empty message, failure carries the given
 * text.
 */
package com.ralledor.core.entities

data class ShareResult(val platform: SocialPlatform, val status: ShareStatus, val message: String = "") {
    companion object {
        fun success(platform: SocialPlatform) = ShareResult(platform, ShareStatus.SUCCESS)

        fun failure(platform: SocialPlatform, message: String) = ShareResult(platform, ShareStatus.FAILURE, message)
    }
}
