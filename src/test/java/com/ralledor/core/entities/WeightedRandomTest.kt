/*
 * Checks which mediations WeightedRandom can draw from a name-to-weight map.
 */
package com.ralledor.core.entities

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class WeightedRandomTest {
    @Test
    fun drawsOnlyMediationsWeighingAboveZero() {
        // admob's weight of -2 keeps it out of every draw, so all 50 draws give APPLOVIN_MAX. A
        // name missing from the map weighs 0.
        val onlyMax = WeightedRandom(mapOf("admob" to -2, "applovin_max" to 3))
        assertEquals(3, onlyMax.getWeight(AdMediation.APPLOVIN_MAX))
        assertEquals(0, onlyMax.getWeight(AdMediation.IRON_SOURCE))
        repeat(50) { assertEquals(AdMediation.APPLOVIN_MAX, onlyMax.next()) }

        assertNull(WeightedRandom(mapOf("admob" to 0)).next())

        val even = WeightedRandom(mapOf("admob" to 1, "applovin_max" to 1))
        assertEquals(setOf(AdMediation.ADMOB, AdMediation.APPLOVIN_MAX), List(200) { even.next() }.toSet())
    }
}
