/*
 * Maps the strings used for ad formats to enum constants; getEnumByValue does an exact,
 * case-sensitive match over entries and returns UNKNOWN for anything else.
 */
package com.ralledor.core.entities

enum class AdType(val value: String) {
    REWARDED("rewarded"),
    BANNER("banner"),
    INTERSTITIAL("interstitial"),
    MREC("mrec"),
    NATIVE("native"),
    APPOPEN("appopen"),
    INTERSTITIAL_REWARDED("interstitial_rewarded"),
    UNKNOWN("unknown");

    companion object {
        fun getEnumByValue(value: String): AdType {
            return AdType.entries.find { it.value == value } ?: UNKNOWN
        }
    }
}
