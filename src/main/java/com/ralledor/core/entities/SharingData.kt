/*
 * Serializable device sharing record; sdkVersion is a getter without a backing field, so
 * serialization omits it.
 */
package com.ralledor.core.entities

import com.ralledor.core.SdkReleaseInfo
import kotlinx.serialization.Serializable

@Serializable
class SharingData {
    val sdkVersion: String
        get() = SdkReleaseInfo.SDK_VERSION
    var deviceId = ""
    var tdDistinctId = ""
    var zoneOffset = 0.0
}
