package com.ralledor.core.entities

import kotlinx.serialization.Serializable

@Serializable
class SharingData {
    /**
     * No backing field, so kotlinx.serialization leaves this value out.
     */
    val sdkVersion: String
        get() = "7.1.0"
    var deviceId = ""
    var tdDistinctId = ""
    var zoneOffset = 0.0
}
