/*
 * Parses the "tokens" section of a JSON object into per-vendor string maps and into ad-unit-id
 * tables keyed by ad type and mediation, then answers lookups against them. Both constructors feed
 * reload, which merges sections into the existing maps without clearing them, so keys missing from
 * a later payload keep their old values. Ad-unit keys are lowercased on the way in, and
 * findAdUnitId lowercases the requested name and tier the same way, which makes matches
 * case-insensitive. findAllAdUnitId reads the same tables to list every distinct unit id for one
 * ad type and mediation.
 */
package com.ralledor.core.entities

import com.ralledor.core.logging.mdebug
import com.ralledor.core.logging.merror
import com.ralledor.core.utils.TierUtil
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.util.Locale

class ThirdPartyTokens() {
    var adjust = mutableMapOf<String, String>()
    var facebook = mutableMapOf<String, String>()
    var firebase = mutableMapOf<String, String>()
    var tiktok = mutableMapOf<String, String>()

    /**
     * Each table maps a mediation to its own name-to-unit-id map; the inner map is created only
     * when that mediation's section has at least one entry.
     */
    private var adRewarded = mutableMapOf<AdMediation, MutableMap<String, String>>()
    private var adAppOpen = mutableMapOf<AdMediation, MutableMap<String, String>>()
    private var adBanner = mutableMapOf<AdMediation, MutableMap<String, String>>()
    private var adInterstitial = mutableMapOf<AdMediation, MutableMap<String, String>>()
    private var adMREC = mutableMapOf<AdMediation, MutableMap<String, String>>()
    private var adNative = mutableMapOf<AdMediation, MutableMap<String, String>>()
    private var adInterstitialRewarded = mutableMapOf<AdMediation, MutableMap<String, String>>()

    constructor(data: String) : this() {
        // Empty input leaves every map empty, so later lookups return empty results rather than
        // failing.
        if (data.isEmpty()) {
            return;
        }
        val jsonObject = json.parseToJsonElement(data)
        mdebug("ThirdPartyTokens: ${jsonObject}")
        reload(jsonObject)
    }

    constructor(element: JsonElement) : this() {
        reload(element)
    }

    fun findAdUnitId(
        adUnitName: String,
        adType: AdType,
        adMediation: AdMediation
    ): String {
        val tierName = TierUtil.getTierName(adMediation, adType)
        val adUnitId: String
        // A missing inner map for the mediation, or the UNKNOWN type, returns an empty string
        // rather than null.
        val map = when (adType) {
            AdType.REWARDED -> adRewarded[adMediation]
            AdType.APPOPEN -> adAppOpen[adMediation]
            AdType.BANNER -> adBanner[adMediation]
            AdType.INTERSTITIAL -> adInterstitial[adMediation]
            AdType.MREC -> adMREC[adMediation]
            AdType.NATIVE -> adNative[adMediation]
            AdType.INTERSTITIAL_REWARDED -> adInterstitialRewarded[adMediation]
            AdType.UNKNOWN -> null
        } ?: return ""

        // Example: name "Main" with tier "High" looks up "main_high"; an empty tier looks up just
        // "main".
        val tagName = buildString {
            append(adUnitName.lowercase(Locale.ROOT))
            if (tierName.isNotEmpty()) {
                append("_")
                append(tierName.lowercase(Locale.ROOT))
            }
        }

        // The fallback is the untiered name, lowercased as well.
        adUnitId = map.get(tagName) ?: map.get(adUnitName.lowercase(Locale.ROOT)) ?: ""
        mdebug("findAdUnitId: $adUnitName, $tierName, $adType, $adMediation, -> $adUnitId")
        return adUnitId
    }

    fun findAllAdUnitId(
        adType: AdType,
        adMediation: AdMediation
    ): Array<String> {
        val map = when (adType) {
            AdType.REWARDED -> adRewarded
            AdType.APPOPEN -> adAppOpen
            AdType.BANNER -> adBanner
            AdType.INTERSTITIAL -> adInterstitial
            AdType.MREC -> adMREC
            AdType.NATIVE -> adNative
            AdType.INTERSTITIAL_REWARDED -> adInterstitialRewarded
            AdType.UNKNOWN -> return emptyArray()
        }[adMediation] ?: return emptyArray()


        // distinct drops repeats where several names share one unit id and keeps the first
        // occurrence in insertion order.
        return map.values.distinct().toTypedArray()
    }
    /**
     * Throws if the element is not a JSON object; a missing "tokens" key leaves every map
     * untouched.
     */
    fun reload(element: JsonElement) {
        val tokens = element.jsonObject["tokens"] ?: return

        // 3rd Parties
        parseMap(tokens, "adjust", adjust)
        parseMap(tokens, "facebook", facebook)
        parseMap(tokens, "firebase", firebase)
        parseMap(tokens, "tiktok", tiktok)
        // AppLovin MAX
        parseAdMap(tokens, "applovinMaxRewarded", AdMediation.APPLOVIN_MAX, adRewarded)
        parseAdMap(tokens, "applovinMaxAppOpen", AdMediation.APPLOVIN_MAX, adAppOpen)
        parseAdMap(tokens, "applovinMaxBanner", AdMediation.APPLOVIN_MAX, adBanner)
        parseAdMap(tokens, "applovinMaxInterstitial", AdMediation.APPLOVIN_MAX, adInterstitial)
        parseAdMap(tokens, "applovinMaxMREC", AdMediation.APPLOVIN_MAX, adMREC)
        parseAdMap(tokens, "applovinMaxNative", AdMediation.APPLOVIN_MAX, adNative)
        // AdMob
        parseAdMap(tokens, "admobRewarded", AdMediation.ADMOB, adRewarded)
        parseAdMap(tokens, "admobAppOpen", AdMediation.ADMOB, adAppOpen)
        parseAdMap(tokens, "admobBanner", AdMediation.ADMOB, adBanner)
        parseAdMap(tokens, "admobInterstitial", AdMediation.ADMOB, adInterstitial)
        parseAdMap(tokens, "admobNative", AdMediation.ADMOB, adNative)
        parseAdMap(tokens, "admobInterstitialRewarded", AdMediation.ADMOB, adInterstitialRewarded)
    }

    private fun parseAdMap(
        root: JsonElement,
        name: String,
        adMediation: AdMediation,
        adMap: MutableMap<AdMediation, MutableMap<String, String>>
    ) {
        try {
            // Any failure here, such as a non-object section or a non-primitive value, is logged
            // and ends only this section; entries read before it stay in the map.
            val section = root.jsonObject[name] ?: null
            if (null == section) {
                return
            }
            for ((key, value) in section.jsonObject) {
                val map = adMap.getOrPut(adMediation) { mutableMapOf() }
                // Two keys that differ only by case land on the same lowercased entry, and the
                // later one wins.
                map.put(key.lowercase(Locale.ROOT) , value.jsonPrimitive.content)
            }
        } catch (ex: Exception) {
            merror("parseAdMap error: ${name}, ${adMediation}, ${ex}")
        }
    }
    private fun parseMap(
        root: JsonElement,
        name: String,
        map: MutableMap<String, String>
    ) {
        // Unlike parseAdMap this has no try/catch, so a malformed section throws out of reload and
        // skips every later section; keys keep their original case.
        val section = root.jsonObject[name] ?: null
        if (null == section) {
            return
        }
        for ((key, value) in section.jsonObject) {
            map.put(key, value.jsonPrimitive.content)
        }
    }
}
