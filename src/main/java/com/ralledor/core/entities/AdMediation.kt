package com.ralledor.core.entities

/** platform is the mediation's key in the config JSON and in tracking. */
enum class AdMediation(val platform: String) {
    ADMOB("admob"),
    APPLOVIN_MAX("applovin_max"),
    IRON_SOURCE("iron_source"),
}
