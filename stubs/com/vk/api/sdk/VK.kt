// Stand-in for the VK SDK's VK, the VK API client (served only by VK's own repository). It reaches no VK server:
// it keeps the access token it is given and, once it has one, keeps each wall.post it is sent (answering with the
// post's number); every other method fails, as no VK API is available here. Answers arrive on the main looper.
package com.vk.api.sdk

import android.os.Handler
import android.os.Looper
import com.vk.api.sdk.requests.VKRequest
import com.vk.dto.common.id.UserId
import org.json.JSONObject

object VK {
    private var userId: UserId? = null
    private var accessToken: String? = null
    private val wall = mutableListOf<Map<String, String>>()

    fun saveAccessToken(userId: UserId, accessToken: String, secret: String?, expiresInSec: Int, createdMs: Long) {
        this.userId = userId
        this.accessToken = accessToken
        println("VK stand-in: access token saved for user ${userId.value}")
    }

    fun <T> execute(request: VKRequest<T>, callback: VKApiCallback<T>? = null) {
        Handler(Looper.getMainLooper()).post {
            val result = try {
                answer(request)
            } catch (e: Exception) {
                callback?.fail(e)
                return@post
            }
            callback?.success(result)
        }
    }

    private fun <T> answer(request: VKRequest<T>): T {
        check(accessToken != null) { "VK stand-in: not signed in" }
        if (request.method != "wall.post") throw UnsupportedOperationException("VK stand-in: ${request.method} needs the VK API")
        wall.add(request.params.toMap())
        println("VK stand-in: user ${userId?.value} posted ${request.params}")
        return request.parse(JSONObject().put("response", JSONObject().put("post_id", wall.size)))
    }
}
