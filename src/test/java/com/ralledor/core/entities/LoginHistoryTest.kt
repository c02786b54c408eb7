/*
 * Reads LoginHistory entries from JSON parsed with the package's json instance, including what
 * happens to unknown, null and missing fields.
 */
package com.ralledor.core.entities

import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LoginHistoryTest {
    @Test
    fun readsAHistoryAccount() {
        val history = LoginHistory(json.parseToJsonElement("""
            {"playerId":"p1","platform":"email","uuid":"u1","nickname":"a@b.c","lastLoginTime":1767225600,
             "gameRoles":[{"roleId":"r1","roleName":"Knight","serverId":"s1","serverName":"S1","level":12,"extra":1}],
             "verifiablePlatforms":[{"platform":"email","nickname":"a@b.c","uuid":"u1"},{"platform":"google","uuid":"g1"}]}
        """))
        assertEquals(RevealedPlatform.EMAIL, history.platform)
        // A numeric lastLoginTime is kept as its decimal text.
        assertEquals("1767225600", history.lastLoginTime)
        // An unknown role field such as extra does not stop the read.
        assertEquals("S1 Knight 12", history.gameRoles[0].run { "$serverName $roleName $level" })
        // The entry with no nickname falls back to its platform's upper-case name.
        assertEquals("GOOGLE", history.verifiablePlatforms[1].nickname)
        // The chooser screen gets the list as its text, which must read back as a JSON array.
        val passed = json.parseToJsonElement(history.verifiablePlatforms.toString()).jsonArray
        assertEquals("g1", passed[1].jsonObject["uuid"]!!.jsonPrimitive.content)
    }

    @Test
    fun missingAndNullFieldsKeepDefaults() {
        val history = LoginHistory(json.parseToJsonElement("""{"playerId":"p2","platform":"pager","nickname":null,"gameRoles":null}"""))
        // An unknown platform such as "pager" reads as DEVICE. A null nickname reads as an empty
        // string, and a null or missing list reads as empty.
        assertEquals(RevealedPlatform.DEVICE, history.platform)
        assertEquals("", history.nickname)
        assertTrue(history.gameRoles.isEmpty() && history.verifiablePlatforms.isEmpty())
    }
}
