// Stand-in for the VK SDK's VKApiCallback (served only by VK's own repository).
package com.vk.api.sdk

interface VKApiCallback<T> {
    fun success(result: T)
    fun fail(error: Exception)
}
