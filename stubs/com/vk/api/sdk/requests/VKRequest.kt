// Stand-in for the VK SDK's VKRequest, one VK API method call with its parameters (served only by VK's own
// repository).
package com.vk.api.sdk.requests

import org.json.JSONObject

abstract class VKRequest<T>(val method: String) {
    val params = LinkedHashMap<String, String>()

    fun addParam(name: String, value: String) {
        params[name] = value
    }

    abstract fun parse(responseJson: JSONObject): T
}
