package com.ralledor.core.entities

import com.ralledor.core.GlobalState
import kotlinx.serialization.Serializable

/**
 * What the SDK tells about the game and the device; toString is its JSON, which web pages get
 * too.
 */
@Serializable
class ClientInfo(
    val gameCode: String = "",
    val deviceId: String = "",
    val os: String = "",
    val packageName: String = "",
    val sdkVersion: String = "",
    val sCode: String = "",
    val regionCode: String = "",
    val deviceBrand: String = "",
    val clientVersion: String = "",
    val clientBuildVersion: String = "",
) {
    var gameLanguage = ""
    var adid = ""
    var idfa = ""
    var country = ""
    var sfCode = ""
    var sandbox = false

    override fun toString() = json.encodeToString(serializer(), this)

    companion object {
        /**
         * Filled from the package settings, where the host's manifest and the device put them.
         */
        fun default(): ClientInfo {
            val settings = GlobalState.getPrefs()
            return ClientInfo(
                gameCode = settings.get("gameCode"),
                deviceId = settings.get("deviceId"),
                os = settings.get("os"),
                packageName = settings.get("packageName"),
                sdkVersion = settings.get("sdkVersion"),
                sCode = settings.get("sCode"),
                regionCode = settings.get("regionCode"),
                deviceBrand = settings.get("deviceBrand"),
                clientVersion = settings.get("clientVersion"),
                clientBuildVersion = settings.get("clientBuildVersion"),
            )
        }
    }
}
