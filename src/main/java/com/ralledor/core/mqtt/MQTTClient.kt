/*
 * Forwards each call to the wrapped MQTTEngine unchanged, and disconnect and initialize also write
 * a debug line first. Outcomes come back through status callbacks whose defaults do nothing, so
 * callers may leave them out. Incoming messages are delivered as topic and text pairs to the
 * callback given at subscribe.
 */
package com.ralledor.core.mqtt

import com.ralledor.core.logging.mdebug
import com.ralledor.core.mqtt.entity.MQTTConnectConfig
import com.ralledor.core.mqtt.entity.MQTTConnectStatus
import com.ralledor.core.mqtt.entity.MQTTInitConfig
import com.ralledor.core.mqtt.entity.MQTTPublishStatus
import com.ralledor.core.mqtt.entity.MQTTSubscribeStatus

class MQTTClient(val engine: MQTTEngine) {

    private val TAG = "MQTTClient"

    fun connect(config: MQTTConnectConfig, statusCallback: (MQTTConnectStatus) -> Unit = {}) {
        engine.connect(config, statusCallback)
    }

    fun disconnect() {
        mdebug("[$TAG] 断开 MQTT 连接")
        engine.disconnect()
    }

    fun initialize(config: MQTTInitConfig) {
        mdebug("[$TAG] 初始化 MQTT 客户端")
        engine.initialize(config)
    }

    /**
     * Asked of the engine on every read rather than stored here.
     */
    val isConnected: Boolean
        get() = engine.isConnected()

    fun publish(
        topic: String,
        message: String,
        qos: Int = 1,
        statusCallback: (MQTTPublishStatus) -> Unit = {}
    ) {
        engine.publish(topic, message, qos, statusCallback)
    }

    /**
     * Unlike the engine interface, a message callback must be supplied here.
     */
    fun subscribe(
        topic: String,
        messageCallback: (topic: String, message: String) -> Unit,
        statusCallback: (MQTTSubscribeStatus) -> Unit = {}
    ) {
        engine.subscribe(topic, messageCallback, statusCallback)
    }

    fun unsubscribe(topic: String) {
        engine.unsubscribe(topic)
    }
}
