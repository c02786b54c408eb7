/*
 * Holds string settings in a process-wide map filled by put and read by get. Four keys skip the
 * map and are answered live from network helpers or the adID field. Unknown keys return an empty
 * string and are both logged and reported to crash tracking.
 */
package com.ralledor.sdk.common.entity

import com.ralledor.core.logging.mdebug
import com.ralledor.sdk.network.NetUtils
import com.ralledor.sdk.track.FirebaseSdkManager

/**
 * Key/value settings store; a few keys are resolved at runtime instead of from the stored values.
 */
class PackageSettings {

    companion object {

        private val values = LinkedHashMap<String, String>()
        /**
         * Returned for the "adid" key in place of any stored value.
         */
        var adID: String = ""

        fun get(key: String): String {
            if (key.isEmpty()) return ""

            // These keys are checked before the map, so values put under them are never returned
            // by get.
            when (key) {
                "networkOperator" -> return NetUtils.getSimNetworkOperator()
                "networkEnvironment" -> return NetUtils.getNetworkTypeString()
                "adid" -> return adID
                "clientIp" -> return NetUtils.getLocalIp()
            }

            return if (values.containsKey(key)) {
                // A stored empty value returns empty without logging, unlike a missing key.
                values[key]!!.ifEmpty { "" }
            } else {
                mdebug("Resources config NotFoundException string $key")
                FirebaseSdkManager.logCrash("Resources config NotFoundException string $key")
                ""
            }
        }

        fun put(key: String, value: String) {
            values[key] = value
        }
    }
}
