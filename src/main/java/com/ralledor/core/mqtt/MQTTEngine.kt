/*
 * Contract that an MQTT backend implements for MQTTClient to drive. Connect, publish and subscribe
 * report their status through callbacks rather than return values. Received messages reach the
 * subscriber as topic and text strings.
 */
package com.ralledor.core.mqtt

import com.ralledor.core.mqtt.entity.MQTTConnectConfig
import com.ralledor.core.mqtt.entity.MQTTConnectStatus
import com.ralledor.core.mqtt.entity.MQTTEventPayload
import com.ralledor.core.mqtt.entity.MQTTInitConfig
import com.ralledor.core.mqtt.entity.MQTTPublishStatus
import com.ralledor.core.mqtt.entity.MQTTSubscribeStatus

interface MQTTEngine {

    fun connect(config: MQTTConnectConfig, statusCallback: (MQTTConnectStatus) -> Unit = {})

    fun disconnect()

    /**
     * Takes an event payload; MQTTClient never calls this member.
     */
    fun doEvent(event: MQTTEventPayload)

    fun initialize(config: MQTTInitConfig)

    fun isConnected(): Boolean

    /**
     * qos defaults to 1, matching MQTTClient.publish.
     */
    fun publish(
        topic: String,
        message: String,
        qos: Int = 1,
        statusCallback: (MQTTPublishStatus) -> Unit = {}
    )

    fun subscribe(
        topic: String,
        messageCallback: (topic: String, message: String) -> Unit = { _, _ -> },
        statusCallback: (MQTTSubscribeStatus) -> Unit = {}
    )

    fun unsubscribe(topic: String)
}
