package com.ralledor.core.entities

import com.ralledor.core.CommonUtils
import kotlinx.serialization.Serializable

/**
 * A token and its expiry in epoch seconds.
 */
@Serializable
class PlayerToken(val token: String, val exp: Int)

@Serializable
class RefreshToken(val token: String, val exp: Int) {
    /**
     * Strict, like TokenData: exp 1000 with now at 1000 counts as expired.
     */
    fun isExpired() = exp <= CommonUtils.nowSeconds()
}
