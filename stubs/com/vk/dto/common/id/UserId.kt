// Stand-in for the VK SDK's UserId (served only by VK's own repository).
package com.vk.dto.common.id

data class UserId(val value: Long)
