/*
 * Implements MQTTEngine on top of the AWS IoT AWSIotMqttManager. initialize creates a single
 * manager from the region, client id and endpoint, and applies the keepalive and auto-reconnect
 * settings. connect, subscribe, publish and unsubscribe all go through the nullable mqttManager,
 * so initialize must be called first or their calls reach no manager. Status and message callbacks
 * from the AWS client are reposted to the main thread through mainHandler. connectStatus records
 * the last connection state that connect reported or disconnect set, and isConnected reads it.
 */
package com.ralledor.sdk.mqtt

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.amazonaws.mobileconnectors.iot.AWSIotMqttClientStatusCallback
import com.amazonaws.mobileconnectors.iot.AWSIotMqttManager
import com.amazonaws.mobileconnectors.iot.AWSIotMqttNewMessageCallback
import com.amazonaws.mobileconnectors.iot.AWSIotMqttQos
import com.amazonaws.mobileconnectors.iot.AWSIotMqttSubscriptionStatusCallback
import com.amazonaws.regions.Region
import com.ralledor.core.logging.mdebug
import com.ralledor.core.logging.merror
import com.ralledor.core.mqtt.MQTTEngine
import com.ralledor.core.mqtt.entity.MQTTConnectConfig
import com.ralledor.core.mqtt.entity.MQTTConnectStatus
import com.ralledor.core.mqtt.entity.MQTTEventPayload
import com.ralledor.core.mqtt.entity.MQTTInitConfig
import com.ralledor.core.mqtt.entity.MQTTPublishStatus
import com.ralledor.core.mqtt.entity.MQTTSubscribeStatus

class AndroidMQTTEngine : MQTTEngine {
    /**
     * Bound to the main looper, so callbacks raised on AWS SDK threads reach callers on the main
     * thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var mqttManager: AWSIotMqttManager? = null
    /**
     * Stays UNKNOWN until connect reports a state. Only the connect callback and a successful
     * disconnect change it.
     */
    private var connectStatus = MQTTConnectStatus.UNKNOWN

    override fun initialize(config: MQTTInitConfig) {
        val endPoint = config.endPoint
        mdebug("$TAG ->初始化 MQTT Manager")
        mdebug("$TAG ->EndPoint: $endPoint")
        mdebug("$TAG ->ClientId: ${config.clientId}")
        mdebug("$TAG ->region: ${config.region}")

        // 检查是否已经初始化
        if (this.mqttManager != null) {
            mdebug("$TAG -> MQTT Manager 已经初始化，跳过重复初始化")
            return
        }


        // config.region is resolved by name with Region.getRegion; the client id and endpoint are
        // wrapped with their fromString helpers.
        this.mqttManager = AWSIotMqttManager.from(
            Region.getRegion(config.region),
            AWSIotMqttManager.ClientId.fromString(config.clientId),
            AWSIotMqttManager.Endpoint.fromString(config.endPoint),
        )

        this.mqttManager?.let {
            // Keepalive interval from the config.
            it.setKeepAlive(config.keepAlive)
            // Automatic reconnect feature of the client.
            it.setAutoReconnect(config.autoReconnect)

        }

    }

    override fun connect(config: MQTTConnectConfig, statusCallback: (MQTTConnectStatus) -> Unit) {
        val username = config.username
        val password = config.password
        val authorizer = config.authorizer
        mdebug("$TAG ->连接 MQTT Broker -> username:$username -> password:*** -> authorizerName=$authorizer")
        // 连接进度
        this.mqttManager?.connect("password", password, "", authorizer) { status, throwable ->
            when (status) {
                // For each status, connectStatus is updated on the callback thread before the
                // caller is notified on the main thread. The throwable can be null, and string
                // concatenation then logs "null".
                AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus.Connecting -> {
                    Log.d(TAG, "连接中... " + throwable?.message)
                    connectStatus = MQTTConnectStatus.CONNECTING
                    mainHandler.post { statusCallback(MQTTConnectStatus.CONNECTING) }
                }

                AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus.Connected -> {
                    Log.d(TAG, "连接成功")
                    connectStatus = MQTTConnectStatus.CONNECTED
                    mainHandler.post { statusCallback(MQTTConnectStatus.CONNECTED) }
                }

                AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus.Reconnecting -> {
                    Log.d(TAG, "重连中... " + throwable?.message)
                    connectStatus = MQTTConnectStatus.RECONNECTING
                    mainHandler.post { statusCallback(MQTTConnectStatus.RECONNECTING) }
                }

                // A lost connection is reported as DISCONNECTED. Statuses this when does not list
                // leave connectStatus unchanged.
                AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus.ConnectionLost -> {
                    Log.e(TAG, "连接丢失", throwable)
                    connectStatus = MQTTConnectStatus.DISCONNECTED
                    mainHandler.post { statusCallback(MQTTConnectStatus.DISCONNECTED) }
                }
            }
        }

    }

    override fun disconnect() {
        // When there is no manager, the elvis operator makes the result false. That path logs an
        // error and leaves connectStatus unchanged.
        val disconnect = mqttManager?.disconnect() ?: false
        if (disconnect) {
            // 更新为断开连接状态
            this.connectStatus = MQTTConnectStatus.DISCONNECTED
            mdebug("$TAG -> MQTT Manager 断开连接成功")
        } else {
            merror("$TAG -> MQTT Manager 断开连接失败")
        }
    }

    override fun doEvent(event: MQTTEventPayload) {
        TODO("Not yet implemented")
    }


    /**
     * Returns true only when a manager exists and the last status is CONNECTED. During Connecting,
     * Reconnecting and after ConnectionLost it returns false.
     */
    override fun isConnected(): Boolean {
        // 比如这样的情况就是未初始化，未连接
        return if (mqttManager != null) {
            this.connectStatus == MQTTConnectStatus.CONNECTED
        } else {
            false
        }
    }


    override fun subscribe(
        topic: String,
        messageCallback: (String, String) -> Unit,
        statusCallback: (MQTTSubscribeStatus) -> Unit
    ) {
        mdebug("$TAG -> Client 订阅主题: $topic -> " + (mqttManager != null))
        // Subscribes with QoS 1. Both the subscription outcome and every incoming message are
        // posted to the main thread.
        this.mqttManager?.subscribeToTopic(
            topic, AWSIotMqttQos.QOS1, object : AWSIotMqttSubscriptionStatusCallback {
                override fun onSuccess() {
                    mdebug("$TAG -> Client 订阅成功: $topic")
                    mainHandler.post { statusCallback(MQTTSubscribeStatus.SUCCESS) }
                }

                override fun onFailure(throwable: Throwable?) {
                    merror("$TAG -> 订阅失败: $topic -> " + throwable?.message + " ")
                    mainHandler.post { statusCallback(MQTTSubscribeStatus.FAILURE) }
                }
            }, AWSIotMqttNewMessageCallback { messageTopic, bytes ->
                mainHandler.post {
                    // The payload is decoded as UTF-8. The bytes and the topic are asserted
                    // non-null, so a null from the SDK would throw on the main thread.
                    val payload = String(bytes!!, Charsets.UTF_8)
                    mdebug("$TAG ->收到来自 $messageTopic 的消息: $payload")
                    messageCallback(messageTopic!!, payload)
                }

            }
        )

    }


    override fun publish(
        topic: String, message: String, qos: Int, statusCallback: (MQTTPublishStatus) -> Unit
    ) {
        mdebug("$TAG -> publish -> $topic -> $message ")
        try {
            // SUCCESS is posted as soon as publishString returns without throwing. Only an
            // exception from the call leads to FAILURE.
            this.mqttManager?.publishString(message, topic, AWSIotMqttQos.QOS1)
            mdebug("$TAG -> 发布消息成功: $topic -> $message")
            mainHandler.post { statusCallback(MQTTPublishStatus.SUCCESS) }
        } catch (e: Exception) {
            merror("$TAG -> 发布消息失败: $topic -> ${e.message}")
            mainHandler.post { statusCallback(MQTTPublishStatus.FAILURE) }
        }
    }

    override fun unsubscribe(topic: String) {
        try {
            // A failure to unsubscribe is only logged; no status reaches the caller.
            mqttManager?.unsubscribeTopic(topic)
            mdebug("$TAG -> Client 已取消订阅主题: $topic")
        } catch (e: Exception) {
            merror("$TAG -> 取消订阅失败: $topic -> ${e.message}")
        }
    }

    companion object {
        private const val TAG = "AndroidMQTTEngine"
    }
}
