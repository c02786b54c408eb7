/*
 * Checks replacePlaceholders: keys match in braced or bare form, each placeholder is filled once
 * so the {roleId} inside a value stays literal, a $ in a value stays literal, and unknown
 * placeholders remain.
 */
package com.ralledor.core.utils

import org.junit.Assert.assertEquals
import org.junit.Test

class PlaceHolderUtilTest {
    @Test
    fun fillsEachPlaceholderOnceFromEitherKeyForm() {
        val tokens = mapOf("{externalToken}" to "a\$1", "playerId" to "{roleId}", "{roleId}" to "r9")
        assertEquals(
            "https://pay/a\$1?p={roleId}&r=r9&x={missing}",
            PlaceHolderUtil.replacePlaceholders("https://pay/{externalToken}?p={playerId}&r={roleId}&x={missing}", tokens),
        )
    }
}
