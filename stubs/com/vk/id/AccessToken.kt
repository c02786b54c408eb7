// Stand-in for VK ID's AccessToken and VKIDUser (served only by VK's own repository).
package com.vk.id

class AccessToken(
    val token: String,
    val idToken: String?,
    val userID: Long,
    val expireTime: Long,
    val userData: VKIDUser,
    val scopes: Set<String>?,
)

class VKIDUser(
    val firstName: String = "",
    val lastName: String = "",
    val phone: String? = null,
    val email: String? = null,
)
