/*
 * Holds a list of MQTT messages, either given directly or parsed from a JSON string. When parsing,
 * each entry of that string's "messages" array becomes an MQTTMessage.
 */
package com.ralledor.core.mqtt.entity

import com.ralledor.core.entities.json
import com.ralledor.core.logging.mdebug
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

@Serializable
class MQTTMessageList(
    var messages: List<MQTTMessage> = emptyList()
) {

    /**
     * If the text is not valid JSON or not a JSON object, the list stays empty. A missing
     * "messages" key also gives an empty list.
     */
    constructor(messagesJson: String) : this() {
        val messagesJsonObject = try {
            json.parseToJsonElement(messagesJson).jsonObject
        } catch (e: Exception) {
            mdebug("MQTTMessageList: parseToJsonElement failed")
            return
        }
        val messagesJsonArray = messagesJsonObject["messages"]?.jsonArray
        // An entry whose MQTTMessage constructor throws is logged and dropped, so one bad entry
        // doesn't discard the others.
        this.messages = messagesJsonArray?.map {
            try {
                MQTTMessage(it)
            } catch (e: Exception) {
                mdebug("MQTTMessageList: MQTTMessage failed")
                null
            }
        }?.filterNotNull() ?: emptyList()
    }
}
