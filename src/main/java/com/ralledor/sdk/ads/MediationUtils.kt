/*
 * Base helper for one mediation network. It resolves ad unit IDs per ad type, decides whether
 * app-open ads may load based on time since first init, and logs. It also keeps one created object
 * per unit ID. fetchUnitIds prefers IDs from the third-party token cache and falls back to a
 * comma-separated manifest meta-data value. Logs go to the core debug logger while the core
 * exists; without the core they are printed only when isDebug is set.
 */
package com.ralledor.sdk.ads

import android.app.Application
import android.content.pm.PackageItemInfo
import com.ralledor.core.CommonUtils
import com.ralledor.core.GlobalState
import com.ralledor.core.entities.AdMediation
import com.ralledor.core.entities.AdType
import com.ralledor.core.entities.ThirdPartyTokens
import com.ralledor.core.logging.mdebug
import com.ralledor.sdk.common.bridge.AdapterUtil

abstract class MediationUtils(val mediation: AdMediation) {
    var application: Application? = null
    var isDebug = false
    val TAG = "[Nova] -> MediationUtils -> $mediation "

    fun fetchUnitIds(
        applicationInfo: PackageItemInfo,
        token: ThirdPartyTokens?,
        adType: AdType,
        unitIdKey: String
    ): List<String> {
        // Without any manifest meta-data, the result is empty even if the token cache holds IDs.
        val metaDataBundle = applicationInfo.metaData ?: return emptyList()

        printLog("Initializing $mediation $adType Utils instance.")

        val unitIdsFromCache = token?.findAllAdUnitId(adType, mediation)?.toList() ?: emptyList()
        printLog(" $adType Ad Unit IDs from cache: $unitIdsFromCache")

        // Fall back to the comma-separated IDs in the manifest meta-data when nothing is cached
        val unitIds = if (unitIdsFromCache.isEmpty()) {
            val unitIdString = metaDataBundle.getString(unitIdKey, "")
            printLog(" UNIT_ID from config file: $unitIdString")
            if (unitIdString!!.isNotEmpty()) {
                // Blank entries and spaces are removed, so "a, ,b " gives [a, b].
                unitIdString.split(',').map { it.trim() }.filter { it.isNotEmpty() }
            } else {
                emptyList()
            }
        } else {
            unitIdsFromCache
        }

        printLog(" Ad Unit IDs need to create object: $unitIds")
        return unitIds
    }

    fun printLog(message: String) {
        if (AdapterUtil.sdkCore != null) {
            mdebug("$TAG -> $message")
        } else if (isDebug) {
            println("$TAG -> $message")
        }
    }

    fun checkAppOpenIsPreload(): Boolean {
        // The core keeps both values in its key-value cache as strings of seconds; "0" marks a
        // missing first init.
        val firstInitTimeStr = GlobalState.keyValueCache["firstInitTime"].ifEmpty { "0" }
        if (firstInitTimeStr == "0") {
            printLog("SDK is not initialized yet.")
            return false
        }
        // A missing or non-numeric limit falls back to 0, which keeps app-open ads blocked.
        val appOpenLimitSeconds = GlobalState.keyValueCache["appOpenAdLimitTimes"].toLongOrNull() ?: 0L
        val currentTime = CommonUtils.nowSeconds()

        // True once at least appOpenAdLimitTimes seconds have passed since first init; a limit of
        // 0 never allows it. Example: init 1000, limit 3600, now 4600 gives true. A non-numeric
        // stored time throws.
        return if (appOpenLimitSeconds > 0L && (currentTime - firstInitTimeStr.toLong()) >= appOpenLimitSeconds) {
            printLog("App Open Ad is available to init.")
            true
        } else {
            printLog("App Open Ad is not available yet. Please wait for the time limit to pass.")
            false
        }
    }

    fun <T> getOrCreate(
        map: MutableMap<String, T>?,
        adUnitId: String,
        factory: (String) -> T
    ): T {
        map?.let {
            // With a map, the first call per unit ID stores the created object and later calls
            // reuse it. A null map creates a new object on every call and caches nothing.
            return it.getOrPut(adUnitId) { factory(adUnitId) }
        } ?: return factory(adUnitId)
    }

    fun <T> MutableMap<String, T>.getOrCreateSafe(key: String, creator: () -> T): T {
        // The first lookup takes no lock. The second lookup runs while holding the map's monitor,
        // so callers that race on a missing key build at most one value. A key mapped to null
        // counts as missing and is created again.
        return this[key] ?: synchronized(this) {
            this[key] ?: creator().also {
                this[key] = it
            }
        }
    }
}
