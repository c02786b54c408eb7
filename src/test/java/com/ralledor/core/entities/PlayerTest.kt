/*
 * Reads Player from two sign-in answers: one full, and one with only the required fields.
 */
package com.ralledor.core.entities

import com.ralledor.core.CommonUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PlayerTest {
    private val now = CommonUtils.nowSeconds()

    @Test
    fun readsASignInAnswer() {
        val player = Player(json.parseToJsonElement("""
            {"playerId":"p1","platform":"google","playerToken":{"token":"pt","exp":${now + 3600}},
             "refreshToken":{"token":"rt","exp":${now + 86400}},"isFirstLogin":true,"email":"a@b.c",
             "showPlayerName":"Ann","tipsInfo":{"status":"frozen","days":3,"text":"cheating","helpUrl":"https://help"}}
        """))
        // reveal carries the id, platform, token text and first-login flag.
        assertEquals(GamePlayer("p1", RevealedPlatform.GOOGLE, "pt", true), player.reveal)
        // The token expires an hour after now, so the player is not expired.
        assertFalse(player.isExpired)
        assertEquals("a@b.c Ann", "${player.email} ${player.showPlayerName}")
        assertEquals(TipsStatus.FROZEN, player.tipsInfo.status)
        assertEquals(3, player.tipsInfo.days)
    }

    @Test
    fun aBareAnswerIsANormalExpiredPlayer() {
        val player = Player(json.parseToJsonElement("""{"playerId":"p2","platform":"device","playerToken":{"token":"t","exp":$now}}"""))
        // A token whose exp equals the time taken when the test instance was built already counts
        // as expired.
        assertTrue(player.isExpired)
        // Without tipsInfo the status is NORMAL. email stays null and isFirstLogin false.
        assertEquals(TipsStatus.NORMAL, player.tipsInfo.status)
        assertNull(player.email)
        assertFalse(player.isFirstLogin)
    }
}
