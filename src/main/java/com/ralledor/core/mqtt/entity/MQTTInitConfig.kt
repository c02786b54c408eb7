/*
 * Holds MQTT connection settings; region, endpoint and client id are recomputed from GlobalState
 * on each read.
 */
package com.ralledor.core.mqtt.entity

import com.ralledor.core.GlobalState
import com.ralledor.core.entities.json
import kotlinx.serialization.Serializable

@Serializable
class MQTTInitConfig {
    val region: String
        get() = GlobalState.getPrefs().get("mqttRegion")

    val endPoint: String
        get() = GlobalState.getPrefs().get("mqttEndpoint")

    val port: Int = 443
    var cleanSession: Boolean = true
    var keepAlive: Int = 60
    /**
     * Joins gameCode and deviceId with "::", so "g1" and "d9" give "g1::d9".
     */
    val clientId: String
        get() = "${GlobalState.buildClientInfo().gameCode}::${GlobalState.buildClientInfo().deviceId}"
    var autoReconnect: Boolean = true
    var reconnectInterval: Int = 1000

    /**
     * Getter-only properties have no backing field, so kotlinx serialization leaves them out of
     * this JSON.
     */
    override fun toString(): String {
        return json.encodeToString(serializer(), this)
    }
}
