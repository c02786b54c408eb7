/*
 * Keeps a rolling eCPM history per mediation platform and ad type in the key-value cache, and maps
 * its recent average to a tier name from remote config; recordAdRevenue writes the series that
 * avgEcpm reads.
 */
package com.ralledor.core.utils

import com.ralledor.core.GlobalState
import com.ralledor.core.entities.AdMediation
import com.ralledor.core.entities.AdType
import com.ralledor.core.logging.mdebug

object TierUtil {
    /*
    * 按 mediation 平台和广告类型，计算最近 count 条 eCPM 记录的平均值
    * */
    private fun avgEcpm(
        adMediation: AdMediation,
        adType: AdType,
        count: Int = 10
    ): Double {
        val dataString =
            GlobalState.keyValueCache.get(cpmPersistentKey(adMediation, adType))
        mdebug("mediation:${adMediation.platform}, adType:${adType.value}, cpmData: $dataString")
        // The window is taken before parsing, so unparseable entries shrink the sample rather than
        // being replaced by older ones.
        val list =
            dataString.split(",").takeLast(count).mapNotNull { it.toDoubleOrNull() }
        return if (list.isNotEmpty()) list.average() else 0.0
    }

    fun recordAdRevenue(
        adMediation: AdMediation,
        adType: AdType,
        revenue: Double
    ) {
        val dataString = GlobalState.keyValueCache.get(cpmPersistentKey(adMediation, adType))
        val series =
            dataString.split(",").filter { it.isNotEmpty() }.takeLast(9) + (revenue * 1000).toString()
        val joined = series.joinToString(",")
        GlobalState.keyValueCache.put(cpmPersistentKey(adMediation, adType), joined)
    }

    private fun cpmPersistentKey(adMediation: AdMediation, adType: AdType): String {
        return adMediation.name + "_" + adType.name + "_CPM_DATA"
    }

    fun getTierName(adMediation: AdMediation, adType: AdType): String {
        val remoteGameConfig = GlobalState.remoteGameConfig ?: return ""
        val adConfig = remoteGameConfig.adConfig ?: return ""
        val platformConfig = adConfig.platformConfigs[adMediation] ?: return ""
        val count = platformConfig.maxEcpmSampleCount
        val tiers = platformConfig.tiers
        val averageEcpm = avgEcpm(adMediation, adType, count)
        var tierName = ""
        val adTier = tiers.firstOrNull { it.adType == adType } ?: return tierName
        if (adTier.levels.isEmpty()) return tierName
        // Sorting floors in ascending order lets the loop keep the highest floor not above the
        // average: with floors 1.0 and 5.0 and an average of 3.0, it returns the 1.0 level's name,
        // while an average below 1.0 gives an empty string.
        val sortedList = adTier.levels.sortedBy { it.eCPMFloor }
        for (item in sortedList) {
            if (averageEcpm >= item.eCPMFloor) {
                tierName = item.tierName
            } else {
                break
            }
        }
        return tierName
    }
}
