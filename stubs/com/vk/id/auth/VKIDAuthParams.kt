// Stand-in for VK ID's VKIDAuthParams (served only by VK's own repository).
package com.vk.id.auth

class VKIDAuthParams private constructor(val scopes: Set<String>) {
    class Builder {
        var scopes: Set<String> = emptySet()

        fun build() = VKIDAuthParams(scopes)
    }
}
