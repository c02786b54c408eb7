/*
 * Runs the SDK's message channel end to end. A Moquette broker listens on a free local port, and
 * BrokerLog writes each subscribe, unsubscribe and disconnect by the SDK's client into seen. A
 * Paho client named game-server publishes messages and collects acknowledgements. The single test
 * takes the channel through init, sign-in, setting a role, switching roles, and a trip to the
 * background and back, and checks the topic list after each step. Work that finishes on other
 * threads is awaited with settle, which keeps idling the main looper.
 */
package com.ralledor.sdk.mqtt

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import androidx.startup.InitializationProvider
import com.ralledor.core.entities.DeviceVerifiedCredentials
import com.ralledor.core.entities.Platform
import com.ralledor.core.entities.ServerType
import com.ralledor.core.utils.PromiseInterface
import com.ralledor.core.utils.PromiseState
import com.ralledor.sdk.NovaKit
import com.ralledor.sdk.common.bridge.AdapterUtil
import io.moquette.broker.Server
import io.moquette.broker.config.MemoryConfig
import io.moquette.interception.AbstractInterceptHandler
import io.moquette.interception.messages.InterceptDisconnectMessage
import io.moquette.interception.messages.InterceptSubscribeMessage
import io.moquette.interception.messages.InterceptUnsubscribeMessage
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.backend.BackendStandIn
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.time.Duration
import java.util.Collections
import java.util.Properties

/** The message channel against the backend stand-in, through an MQTT broker on this machine in place of AWS IoT. */
@RunWith(RobolectricTestRunner::class)
class MessageChannelTest {
    private val app = RuntimeEnvironment.getApplication()
    private val backend = BackendStandIn().start()
    private val broker = Server()
    /**
     * Broker callbacks add to this list on broker threads while the main thread reads it, hence
     * the synchronized list.
     */
    private val seen = Collections.synchronizedList(mutableListOf<String>())
    /**
     * The Paho callback thread adds each ack payload here.
     */
    private val acks = Collections.synchronizedList(mutableListOf<String>())
    private val console = System.out
    /**
     * The SDK's printed event log is captured here while System.out is redirected.
     */
    private val printed = ByteArrayOutputStream()

    @After
    fun stop() {
        // System.out is restored first, so a test that fails mid-way does not leave it redirected.
        System.setOut(console)
        broker.stopServer()
        backend.stop()
    }

    @Test
    fun eventsOnTheKnownTopicsAreTrackedAndAcknowledgedUntilTheGameLeaves() {
        // Port 0: the broker binds a free port itself, which no other program can take in between.
        val settings = mapOf("host" to "127.0.0.1", "port" to "0", "allow_anonymous" to "true", "persistence_enabled" to "false")
        broker.startServer(MemoryConfig(Properties().apply { putAll(settings) }), listOf(BrokerLog()))
        // Read after start, this gives the port the broker actually bound in place of 0.
        val port = broker.port
        backend.setConfiguration("silenceLoginAllowed", JsonPrimitive(false))
        backend.setConfiguration("messageChannel", buildJsonObject {
            put("enabled", true)
            put("token", "channel-token")
            putJsonArray("topics") { listOf("device", "player", "role", "broadcast").forEach { add(it) } }
        })
        // The meta-data is written into the package info before onApplicationCreate, so that call
        // reads it. mqttEndpoint points the SDK at the broker's port.
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo
        info.metaData = (info.metaData ?: Bundle()).apply {
            putString("gameCode", "demo")
            putString("serverUrl", backend.baseUrl)
            putString("tdAppId", "td-app")
            putString("tdServerUrl", backend.baseUrl)
            putString("mqttRegion", "us-east-1")
            putString("mqttEndpoint", "127.0.0.1:$port")
        }
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        // The platform starts the app's startup provider (the process lifecycle that NovaApplication observes); Robolectric does not.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
        NovaKit.onApplicationCreate(app)
        val game = Robolectric.buildActivity(Activity::class.java).setup()
        await(NovaKit.initialize(app, false))
        val kit = AdapterUtil.sdkCore!!
        val device = "game/demo/device/${kit.clientInfo.deviceId}"
        // Right after initialize, before any sign-in, the client subscribes to two topics: its
        // device topic and game/demo/broadcast.
        settle { seen.takeIf { it.size == 2 } }
        val playerId = await(kit.loginForPlatform(Platform.DEVICE, DeviceVerifiedCredentials())).playerId
        // Setting a role adds the player topic and the role topic, giving four in all. The role
        // topic nests under the player topic, which nests under the device topic.
        NovaKit.setRoleInfo("role-1", "Hero", "s1", "Server 1", ServerType.ALL, 3, 0, 0, true)
        val role = "$device/player/$playerId/role/role-1"
        settle { seen.takeIf { it.size == 4 } }
        assertEquals(listOf("subscribe $device", "subscribe game/demo/broadcast", "subscribe $device/player/$playerId", "subscribe $role"), seen)

        val server = MqttClient("tcp://127.0.0.1:$port", "game-server", MemoryPersistence()).apply { connect() }
        server.subscribe("game/demo/ack") { _, message -> acks += String(message.payload) }
        // Output is redirected before publishing so that the SDK's event line can be found in
        // printed.
        System.setOut(PrintStream(printed, true))
        // Published at QoS 1 and not retained.
        server.publish(role, message("m1", "role", "level_gift").toByteArray(), 1, false)
        settle { acks.takeIf { it.isNotEmpty() } }
        // The ack echoes the message id, target type and ack topic, and takes d1, p1 and r1 from
        // the message's ackContext rather than from the SDK's own ids.
        assertEquals("""{"messageId":"m1","targetType":"role","ackTopic":"game/demo/ack","deviceId":"d1","playerId":"p1","roleId":"r1"}""", acks.single())
        // The event is printed under the payload's event_name, with mq_ fields; the target type
        // appears upper-cased and slashes are escaped.
        assertTrue(printed.toString(), printed.toString().contains(
            """event level_gift {"mq_message_id":"m1","mq_ack_topic":"game\/demo\/ack","mq_ack_target_type":"ROLE","mq_ack_device_id":"d1","mq_ack_player_id":"p1","mq_ack_role_id":"r1"}"""
        ))

        System.setOut(console)
        // Switching to role-2 unsubscribes the old role topic and subscribes the new one, which
        // are entries five and six.
        NovaKit.setRoleInfo("role-2", "Hero", "s1", "Server 1", ServerType.ALL, 3, 0, 0, false)
        settle { seen.takeIf { it.size == 6 } }
        assertEquals(listOf("unsubscribe $role", "subscribe $device/player/$playerId/role/role-2"), seen.drop(4))

        // The game goes to the background, and the channel closes; back in front, it opens with the same topics.
        game.pause().stop()
        // Lets delayed main-looper work run, so the process lifecycle reports the background state
        // and the client disconnects.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        settle { seen.takeIf { it.size == 7 } }
        // The client id is the game code and the device id joined by "::".
        assertEquals("disconnect demo::${kit.clientInfo.deviceId}", seen.last())
        game.start().resume()
        // Back in front, four new subscriptions (entries eight to eleven) restore the same topics.
        settle { seen.takeIf { it.size == 11 } }
        // A broadcast after reconnecting is acknowledged as well, which makes the second ack.
        server.publish("game/demo/broadcast", message("m2", "broadcast", "notice").toByteArray(), 1, false)
        settle { acks.takeIf { it.size == 2 } }
        server.disconnect()
    }

    /**
     * Builds a one-message batch whose payload carries event_name and whose ackContext holds fixed
     * ids.
     */
    private fun message(id: String, target: String, event: String) =
        """{"messages":[{"messageId":"$id","ackTopic":"game/demo/ack","targetType":"$target","type":"event","payload":{"event_name":"$event"},
           "ackContext":{"deviceId":"d1","playerId":"p1","roleId":"r1"}}]}"""

    /** What the broker sees of the SDK's client. */
    private inner class BrokerLog : AbstractInterceptHandler() {
        override fun getID() = "sdk-client"

        /**
         * Broker session errors are ignored; the test judges only by what seen and acks hold.
         */
        override fun onSessionLoopError(error: Throwable) = Unit

        override fun onSubscribe(message: InterceptSubscribeMessage) {
            // game-server's own subscribe is left out, so seen lists only the SDK client's
            // actions.
            if (message.clientID != "game-server") seen += "subscribe ${message.topicFilter}"
        }

        override fun onUnsubscribe(message: InterceptUnsubscribeMessage) {
            seen += "unsubscribe ${message.topicFilter}"
        }

        override fun onDisconnect(message: InterceptDisconnectMessage) {
            if (message.clientID != "game-server") seen += "disconnect ${message.clientID}"
        }
    }

    private fun <T> await(promise: PromiseInterface<T>): T {
        settle { promise.state.takeIf { it != PromiseState.PENDING } }
        // A settled promise with no result counts as rejected and fails the test.
        return promise.result ?: throw AssertionError("rejected")
    }

    // Runs the main thread until probe gives a value; the backend and the broker answer on other threads.
    private fun <T : Any> settle(probe: () -> T?): T {
        // Gives up after 20 s, and the failure message carries seen and acks for diagnosis.
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            probe()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("timed out: $seen $acks")
    }
}
