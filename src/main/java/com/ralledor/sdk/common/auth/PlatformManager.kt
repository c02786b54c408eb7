/*
 * Decides which login platforms may be offered and picks a logo drawable for each. Both filter
 * overloads read the remote game config from AdapterUtil.sdkCore on every call and return false
 * while that config is absent, so no platform is allowed until the config is available. Google
 * additionally requires Google Play to be available. getDrawable maps a RevealedPlatform to a
 * bundled logo and does not consult the filters, so a platform can have a logo without being
 * allowed.
 */
package com.ralledor.sdk.common.auth

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.appcompat.content.res.AppCompatResources
import com.ralledor.core.entities.ConnectPlatform
import com.ralledor.core.entities.RevealedPlatform
import com.ralledor.sdk.R
import com.ralledor.sdk.common.bridge.AdapterUtil
import com.ralledor.sdk.track.FirebaseSdkManager

class PlatformManager {
    companion object {
        /**
         * Each branch pairs one platform with its own config flag. A value with no branch here
         * falls through every condition and yields false.
         */
        fun filter(platform: ConnectPlatform): Boolean {
            val currentConfig = AdapterUtil.sdkCore?.remoteGameConfig
                ?: return false
            return (platform == ConnectPlatform.FACEBOOK && currentConfig.facebookAllowed)
                    || (platform == ConnectPlatform.EMAIL && currentConfig.emailAllowed)
                    || (platform == ConnectPlatform.LINE && currentConfig.lineAllowed)
                    || (platform == ConnectPlatform.VK && currentConfig.vkAllowed)
                    || (platform == ConnectPlatform.KAKAO && currentConfig.kakaoAllowed)
                    || (platform == ConnectPlatform.GOOGLE && currentConfig.googleAllowed
                    && FirebaseSdkManager.isGooglePlayAvailable())
        }

        /**
         * Mirrors the ConnectPlatform overload for RevealedPlatform. DEVICE has no branch, so this
         * check never allows it even though getDrawable gives it a guest logo.
         */
        fun filter(platform: RevealedPlatform): Boolean {
            val currentConfig = AdapterUtil.sdkCore?.remoteGameConfig
                ?: return false
            return (platform == RevealedPlatform.FACEBOOK && currentConfig.facebookAllowed)
                    || (platform == RevealedPlatform.EMAIL && currentConfig.emailAllowed)
                    || (platform == RevealedPlatform.LINE && currentConfig.lineAllowed)
                    || (platform == RevealedPlatform.VK && currentConfig.vkAllowed)
                    || (platform == RevealedPlatform.KAKAO && currentConfig.kakaoAllowed)
                    || (platform == RevealedPlatform.GOOGLE && currentConfig.googleAllowed
                    && FirebaseSdkManager.isGooglePlayAvailable())
        }

        /**
         * Returns null for any platform without a listed logo, so callers must handle a missing
         * icon. AppCompatResources is used so vector drawables also resolve on older API levels.
         */
        fun getDrawable(context: Context, platform: RevealedPlatform): Drawable? {
            return when (platform) {
                RevealedPlatform.DEVICE -> AppCompatResources.getDrawable(
                    context, R.drawable.d_common_logo_guest
                )
                RevealedPlatform.EMAIL -> AppCompatResources.getDrawable(
                    context, R.drawable.d_common_logo_email
                )
                RevealedPlatform.FACEBOOK -> AppCompatResources.getDrawable(
                    context, R.drawable.d_common_logo_facebook
                )
                RevealedPlatform.GOOGLE -> AppCompatResources.getDrawable(
                    context, R.drawable.d_common_logo_google
                )
                RevealedPlatform.VK -> AppCompatResources.getDrawable(
                    context, R.drawable.d_common_logo_vk
                )
                RevealedPlatform.LINE -> AppCompatResources.getDrawable(
                    context, R.drawable.d_common_logo_line
                )
                RevealedPlatform.KAKAO -> AppCompatResources.getDrawable(
                    context, R.drawable.d_common_logo_kakao
                )
                else -> null
            }
        }
    }
}
