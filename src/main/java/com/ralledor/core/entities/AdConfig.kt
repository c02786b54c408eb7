/*
 * Turns a JSON object keyed by platform name into ad mediation settings: the ADMOB and
 * APPLOVIN_MAX entries, when present, become AdPlatformConfig values in platformConfigs, and their
 * positive weights feed a WeightedRandom.
 */
package com.ralledor.core.entities

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject

@Serializable
class AdConfig {
    /**
     * Stays null when no present platform has a positive weight.
     */
    var adMediationRandom: WeightedRandom? = null
    var platformConfigs: MutableMap<AdMediation, AdPlatformConfig> = mutableMapOf()

    constructor(element: JsonElement) {
        val mediationConfigs = element.jsonObject
        val mediationMap = mutableMapOf<String, Int>()

        var configJson = mediationConfigs[AdMediation.ADMOB.platform]

        var platformConfig = configJson?.let { AdPlatformConfig(it) }
        platformConfig?.let {
            platformConfigs[AdMediation.ADMOB] = it
            // A weight of zero or less still stores the config but skips the weighted map, so
            // weights 3 and 0 yield a map with only ADMOB.
            if (it.weighted > 0) {
                mediationMap.put(
                    AdMediation.ADMOB.platform,
                    it.weighted,
                )
            }
        }


        configJson = mediationConfigs[AdMediation.APPLOVIN_MAX.platform]
        platformConfig = configJson?.let { AdPlatformConfig(it) }
        platformConfig?.let {
            platformConfigs[AdMediation.APPLOVIN_MAX] = it
            if (it.weighted > 0) {
                mediationMap.put(
                    AdMediation.APPLOVIN_MAX.platform,
                    it.weighted,
                )
            }
        }

        if (mediationMap.isNotEmpty()) {
            adMediationRandom = WeightedRandom(mediationMap)
        }
    }

}
