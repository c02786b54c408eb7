/*
 * Holds the broker connection settings. clientId and username are computed on every read: clientId
 * from the client info, username from the authorizer name.
 */
package com.ralledor.core.mqtt.entity

import com.ralledor.core.GlobalState
import com.ralledor.core.entities.json
import kotlinx.serialization.Serializable

@Serializable
class MQTTConnectConfig{
    var authorizer: String = "sdk-mqtt-signature-auth"
    var password: String = ""
    val clientId: String
        get() =  "${GlobalState.buildClientInfo().gameCode}::${GlobalState.buildClientInfo().deviceId}"
    val username: String
        get() = "/mqtt?x-amz-customauthorizer-name=$authorizer"

    /**
     * Only properties with backing fields are encoded, so clientId and username are left out.
     */
    override fun toString(): String {
        return json.encodeToString(MQTTConnectConfig.serializer(), this)
    }
}
