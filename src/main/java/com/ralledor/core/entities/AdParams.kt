package com.ralledor.core.entities

/**
 * Which ad to show: the mediation chosen for it, the ad type, the mediation's unit id and the
 * game's placement name.
 */
data class AdParams(
    val mediation: AdMediation,
    val type: AdType,
    val unitId: String,
    val placement: String,
)
