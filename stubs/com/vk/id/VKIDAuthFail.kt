// Stand-in for VK ID's VKIDAuthFail (served only by VK's own repository).
package com.vk.id

sealed class VKIDAuthFail(val description: String) {
    class Canceled(description: String) : VKIDAuthFail(description)
}
