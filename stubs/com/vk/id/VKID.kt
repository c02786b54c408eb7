// Stand-in for VK ID's VKID, the VK sign-in entry point (served only by VK's own repository). No VK server is
// reached: authorize signs in this device's stand-in VK user (its id taken from the device's ANDROID_ID) with the
// scopes asked for, and hands the callback a token naming that user, on the main looper.
package com.vk.id

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.lifecycle.LifecycleOwner
import com.vk.id.auth.VKIDAuthCallback
import com.vk.id.auth.VKIDAuthParams

class VKID private constructor(private val userId: Long) {
    fun authorize(lifecycleOwner: LifecycleOwner, callback: VKIDAuthCallback, params: VKIDAuthParams) {
        Handler(Looper.getMainLooper()).post {
            val user = VKIDUser(firstName = "VK", lastName = "User $userId")
            callback.onAuth(AccessToken("vk-user-$userId", null, userId, 86400, user, params.scopes))
        }
    }

    companion object {
        private var current: VKID? = null

        val instance: VKID
            get() = current ?: throw IllegalStateException("VKID.init was not called")

        fun init(context: Context) {
            val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
            current = VKID(androidId.hashCode().toLong() and 0x7fffffff)
        }
    }
}
