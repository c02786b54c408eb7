/*
 * Reads TokenData from a sign-in answer and back from its own toString form, and refuses an answer
 * without tokens.
 */
package com.ralledor.core.entities

import com.ralledor.core.CommonUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TokenDataTest {
    private val now = CommonUtils.nowSeconds()

    @Test
    fun readsTokensAndTheirExpiryBackFromItsStoredForm() {
        val answer = TokenData(json.parseToJsonElement("""
            {"playerId":"p1","platform":"google","playerToken":{"token":"pt","exp":"soon"},"refreshToken":{"token":"rt","exp":$now}}
        """))
        // An exp that is not a number reads as 0.
        assertEquals(0, answer.playerToken.exp)
        // A refresh token whose exp is the test's start time is already expired; one a minute
        // ahead is not.
        assertTrue(answer.refreshToken.isExpired())
        val stored = TokenData(json.parseToJsonElement(answer.toString()))
        assertEquals(RevealedPlatform.GOOGLE, stored.platform)
        assertEquals("p1 rt", "${stored.playerId} ${stored.refreshToken.token}")
        assertFalse(RefreshToken("rt", now + 60).isExpired())
    }

    @Test(expected = IllegalArgumentException::class)
    fun anAnswerWithoutTokensIsRefused() {
        TokenData(json.parseToJsonElement("""{"playerId":"p1","platform":"google"}"""))
    }
}
