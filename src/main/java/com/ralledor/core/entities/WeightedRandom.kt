package com.ralledor.core.entities

import kotlinx.serialization.Serializable
import kotlin.random.Random

/** Weights keyed by AdMediation.platform; a mediation without a key weighs 0. */
@Serializable
class WeightedRandom(val weights: Map<String, Int>) {
    fun getWeight(mediation: AdMediation): Int = weights[mediation.platform] ?: 0

    /** Draws a mediation with a chance in proportion to its weight; null when no weight is above 0. */
    fun next(): AdMediation? {
        val candidates = AdMediation.entries.filter { getWeight(it) > 0 }
        var roll = Random.nextInt(candidates.sumOf { getWeight(it) }.coerceAtLeast(1))
        return candidates.firstOrNull {
            roll -= getWeight(it)
            roll < 0
        }
    }
}
