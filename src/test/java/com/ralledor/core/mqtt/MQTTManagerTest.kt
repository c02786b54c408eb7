/*
 * Runs MQTTManager with a recording MQTTEngine and an engine proxy that serves package settings
 * and records tracked events. Both write into one calls list, so their relative order can be
 * checked. Before each test, configure builds the tracking kit and a remote config whose message
 * channel lists only the device and player topics. It then signs in p1 and hands the engine to
 * MQTTManager.setup. Topics are built as game/<gameCode>/device/<deviceId>, with
 * /player/<playerId> appended for the player.
 */
package com.ralledor.core.mqtt

import com.ralledor.core.EngineInterface
import com.ralledor.core.GlobalState
import com.ralledor.core.entities.Player
import com.ralledor.core.entities.RemoteGameConfig
import com.ralledor.core.entities.json
import com.ralledor.core.mqtt.entity.MQTTConnectConfig
import com.ralledor.core.mqtt.entity.MQTTConnectStatus
import com.ralledor.core.mqtt.entity.MQTTEventPayload
import com.ralledor.core.mqtt.entity.MQTTInitConfig
import com.ralledor.core.mqtt.entity.MQTTPublishStatus
import com.ralledor.core.mqtt.entity.MQTTSubscribeStatus
import com.ralledor.core.storage.ReadonlyKVStorage
import com.ralledor.core.tracking.TrackingKit
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import java.lang.reflect.Proxy

/** MQTTManager's topic and acknowledgement rules, with a channel whose config names the device and player topics only. */
class MQTTManagerTest {
    private val calls = mutableListOf<String>()

    // An engine that connects at once and records what the manager asks of it.
    private val engine = object : MQTTEngine {
        // connect reports CONNECTED at once, so subscriptions follow within the same call.
        var connected = false
        override fun connect(config: MQTTConnectConfig, statusCallback: (MQTTConnectStatus) -> Unit) {
            connected = true
            statusCallback(MQTTConnectStatus.CONNECTED)
        }
        override fun disconnect() = Unit
        override fun doEvent(event: MQTTEventPayload) = Unit
        override fun initialize(config: MQTTInitConfig) = Unit
        override fun isConnected() = connected
        // publish is only recorded, as ack and its topic; its status callback is never called.
        override fun publish(topic: String, message: String, qos: Int, statusCallback: (MQTTPublishStatus) -> Unit) {
            calls += "ack $topic"
        }
        override fun subscribe(topic: String, messageCallback: (String, String) -> Unit, statusCallback: (MQTTSubscribeStatus) -> Unit) {
            calls += "subscribe $topic"
            statusCallback(MQTTSubscribeStatus.SUCCESS)
        }
        override fun unsubscribe(topic: String) {
            calls += "unsubscribe $topic"
        }
    }

    @Before
    fun configure() {
        val settings = mapOf("gameCode" to "g1", "deviceId" to "d1", "mqttRegion" to "us-east-1", "mqttEndpoint" to "127.0.0.1")
        // getPackageSettings answers from the settings map. tdLogEvent is recorded as the event
        // name and its mq_message_id, and the proxy then answers null, as it does for every other
        // method.
        GlobalState.engine = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(EngineInterface::class.java)) { _, method, args ->
            when (method.name) {
                "getPackageSettings" -> object : ReadonlyKVStorage {
                    override fun get(key: String) = settings[key] ?: ""
                }
                "tdLogEvent" -> calls.add("track ${args[0]} ${(args[1] as Map<*, *>)["mq_message_id"]}").let { null }
                else -> null
            }
        } as EngineInterface
        GlobalState.trackingKit = TrackingKit(GlobalState.engine!!)
        GlobalState.remoteGameConfig = RemoteGameConfig("""{"result":{"messageChannel":{"enabled":true,"token":"t","topics":["device","player"]}}}""")
        GlobalState.player = player("p1")
        MQTTManager.setup(engine)
    }

    @Test
    fun onlyTheConfiguredTopicsAreSubscribedAndAPlayerSwitchMovesThePlayerTopic() {
        MQTTManager.connectMqttIfNeeded()
        // No role topic is configured, so this subscribes nothing.
        MQTTManager.subscribeRoleIfNeeded("p1", null, "r1")
        GlobalState.player = player("p2")
        // Moving from p1 to p2 unsubscribes the old player topic before subscribing the new one;
        // the device topic stays.
        MQTTManager.subscribePlayerIfNeeded("p1", "p2", "r1")
        val device = "game/g1/device/d1"
        assertEquals(listOf("subscribe $device", "subscribe $device/player/p1", "unsubscribe $device/player/p1", "subscribe $device/player/p2"), calls)
    }

    @Test
    fun everyMessageWithAnIdIsAcknowledgedAndOnlyEventsForConfiguredTargetsAreTracked() {
        fun message(id: String, target: String, type: String, event: String) =
            """{"messageId":"$id","ackTopic":"ack/$id","targetType":"$target","type":"$type","payload":{"event_name":"$event"}}"""
        // The message on p0's topic, while p1 is signed in, is dropped without tracking or
        // acknowledgement.
        MQTTManager.handleMessage("game/g1/device/d1/player/p0", """{"messages":[${message("m0", "player", "event", "stale")}]}""")
        val messages = listOf(message("m1", "role", "event", "gift"), message("m2", "player", "event", "gift"), message("m3", "device", "notice", ""), message("", "device", "event", "quiet"))
        MQTTManager.handleMessage("game/g1/device/d1", """{"messages":[${messages.joinToString(",")}]}""")
        // m2, a player event, is tracked and then acknowledged, while the notice m3 is only
        // acknowledged. The id-less event is tracked with an empty id and never acknowledged. m1,
        // whose role target is not configured, is not tracked, and its acknowledgement comes last.
        assertEquals(listOf("track gift m2", "ack ack/m2", "ack ack/m3", "track quiet ", "ack ack/m1"), calls)
    }

    private fun player(id: String) = Player(json.parseToJsonElement("""{"playerId":"$id","platform":"device","playerToken":{"token":"t","exp":0}}"""))
}
