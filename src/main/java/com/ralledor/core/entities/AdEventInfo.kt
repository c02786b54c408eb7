package com.ralledor.core.entities

/**
 * One ad's tracking details; startTime is the show's start in epoch seconds, 0 before it shows.
 */
class AdEventInfo(val mediation: AdMediation, adType: AdType, adUnitId: String) {
    val type = adType
    val unitId = adUnitId
    var gamePlacement = ""
    var customerDataStr = ""
    var adNetworkName = ""
    var adNetworkPlacement = ""
    var startTime = 0L
}
