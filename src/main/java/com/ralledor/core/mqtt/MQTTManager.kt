/*
 * Keeps the MQTT subscriptions in step with the connection and the current player and role, and
 * routes incoming messages. Every public entry first passes through runWhenInitialized, which
 * checks the remote config and initializes the client when needed. On CONNECTED the code
 * subscribes to the device, broadcast, player and role topics, built from gameCode, deviceId,
 * playerId and roleId. Messages on those topics are split by the configured topicTypes; EVENT
 * payloads are forwarded to trackingKit, and every message with an id gets an ack. setup must run
 * before any other call, and subTopics is shared by subscribe, unsubscribe, handleSubscribed and
 * handleConnected.
 */
package com.ralledor.core.mqtt

import com.ralledor.core.GlobalState
import com.ralledor.core.logging.mdebug
import com.ralledor.core.logging.merror
import com.ralledor.core.mqtt.entity.MQTTActionType
import com.ralledor.core.mqtt.entity.MQTTConfig
import com.ralledor.core.mqtt.entity.MQTTConnectStatus
import com.ralledor.core.mqtt.entity.MQTTEventPayload
import com.ralledor.core.mqtt.entity.MQTTInitConfig
import com.ralledor.core.mqtt.entity.MQTTMessage
import com.ralledor.core.mqtt.entity.MQTTMessageList
import com.ralledor.core.mqtt.entity.MQTTSubscribeStatus
import com.ralledor.core.mqtt.entity.MQTTTopicType

internal object MQTTManager {

    /**
     * Assigned only in setup; any path that reaches mqttClient before setup throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mqttClient: MQTTClient
    /**
     * True only between a CONNECTED and a DISCONNECTED callback; while false, runWhenInitialized
     * validates and calls mqttClient.initialize again on every call.
     */
    private var initialized: Boolean = false
    /**
     * Topics already requested, added before the broker answers; it is the dedupe guard in
     * subscribe and is not cleared on disconnect, so it carries subscriptions across reconnects.
     */
    private var subTopics = mutableSetOf<String>()

    // 处理连接成功(向服务端订阅感兴趣的Topic)
    fun handleConnected() {
        // 检查本地变量是否已经订阅
        // A new connection holds none of them at the broker: clear the set so subscribe sends each again.
        if (subTopics.isNotEmpty()) {
            // toList copies the set before it is cleared, so subscribe can re-add each topic
            // without mutating the collection being iterated; {a, b} becomes [a, b], the set
            // empties, then a and b are added back.
            subTopics.toList().also { subTopics.clear() }.forEach { subscribe(it) }
            return
        }
        // 检查配置是否正确
        val mqttConfig = mqttConfig
        // Only a present but empty list stops here; a null config or null topicTypes falls
        // through, and each topic builder then skips its type check.
        if (mqttConfig?.topicTypes?.isEmpty() == true) {
            merror("[MQTT]: 订阅错误: topicTypes is empty")
            return
        }
        // 订阅 deviceTopic: 设备级的消息
        subscribe(deviceTopic)
        // 订阅 broadcastTopic: 广播的消息
        subscribe(broadcastTopic)
        // 如果 GlobalState.player 为空, 则不订阅 playerTopic 和 roleTopic
        val player = GlobalState.player
        // The device and broadcast topics are already subscribed at this point, so a missing
        // player limits only the per-player topics.
        if (player == null) {
            return
        }
        // 订阅 playerTopic
        val playerTopic = playerTopic(player.playerId)
        subscribe(playerTopic)
        val gameRole = GlobalState.gameRole
        if (gameRole == null) {
            return
        }
        // 如果roleId为空, 则不订阅 roleTopic
        val roleId = gameRole.roleId
        if (roleId.isEmpty()) {
            mdebug("[MQTT]: 订阅: 角色ID为空")
            return
        }
        // 订阅 roleTopic
        val roleTopic = roleTopic(player.playerId, gameRole.roleId)
        // Built with the current player's id, so it matches what handleMessage recomputes for
        // comparison.
        subscribe(roleTopic)
    }

    // 处理收到的消息
    fun handleMessage(topic: String, messageJson: String) {
        mdebug("[MQTT]: 接收到【$topic】的消息: $messageJson")
        // With no player, the empty fallback makes playerTopic and roleTopic return "", so only
        // the broadcast and device topics can match a non-empty topic.
        val playerId = GlobalState.player?.playerId ?: ""
        val roleId = GlobalState.gameRole?.roleId ?: ""
        // Topics are rebuilt from the current GlobalState, so a message still arriving on a topic
        // for a previous player or role is rejected here and never acked.
        if (topic != broadcastTopic && topic != deviceTopic && topic != playerTopic(playerId) && topic != roleTopic(playerId, roleId)) {
            merror("[MQTT]: 错误: 收到非订阅Topic的消息")
            return
        }
        // 解析消息
        val messageList = MQTTMessageList(messageJson)
        // 分离消息列表
        val knownMessages = mutableListOf<MQTTMessage>()
        val unknownMessages = mutableListOf<MQTTMessage>()
        messageList.messages.forEach { message ->
            if (this.mqttConfig?.topicTypes?.contains(message.targetType) == true) {
                knownMessages.add(message)
            } else {
                unknownMessages.add(message)
            }
        }
        // 处理已知消息
        knownMessages.forEach { message ->
            mdebug("[MQTT]: 处理消息: $message")
            // 处理消息
            when (message.messageType) {
                MQTTActionType.EVENT -> {
                    // A non-event payload casts to null, so nothing is logged, but the message is
                    // still acked below.
                    val payload = message.payload as? MQTTEventPayload
                    mdebug("[MQTT]: 处理消息 -> EVENT payload: $payload")
                    if (payload != null && payload.eventNameValue.isNotEmpty()) {
                        // 上报事件, 附带来自MQTT消息的标记
                        GlobalState.trackingKit.logEvent(payload.eventNameValue, params = mapOf("mq_message_id" to message.messageId, "mq_ack_topic" to message.ackTopic, "mq_ack_target_type" to (message.ackPayload?.targetType?.name ?: ""), "mq_ack_device_id" to (message.ackPayload?.deviceId ?: ""), "mq_ack_player_id" to (message.ackPayload?.playerId ?: ""), "mq_ack_role_id" to (message.ackPayload?.roleId ?: "")))
                    }
                }
                else -> {
                    mdebug("[MQTT]: 接收到未知消息: $message")
                }
            }
            // 发送消息确认响应
            ackMessage(message)
        }

        // Unknown messages are acked without processing, which tells the sender they were
        // delivered.
        unknownMessages.forEach { ackMessage(it) }
    }

    // 使用 > 需要确保 mqttClient.isConnected == true 才执行逻辑
    private fun enforceConnect(block: (MQTTConfig) -> Unit) = runWhenInitialized { mqttConfig ->
        if (!mqttClient.isConnected) return@runWhenInitialized
        block(mqttConfig)
    }

    // 从远程配置中获取 allowed 配置
    private val allowed: Boolean get() = GlobalState.remoteGameConfig?.mqttConfig?.allowed == true

    // 从远程配置中获取 baseTopic 配置
    private val baseTopic: String
        get() {
            val gameCode = GlobalState.buildClientInfo().gameCode
            if (gameCode.isEmpty()) {
                merror("[MQTT]: 错误: gameCode is empty")
                return ""
            }
            // gameCode "abc" gives "game/abc"; an empty gameCode makes every topic builder below
            // return "".
            return "game/${gameCode}"
        }

    // 从远程配置中获取 mqttConfig 配置
    private val mqttConfig: MQTTConfig? get() = GlobalState.remoteGameConfig?.mqttConfig

    // 从远程配置中获取 broadcastTopic 配置
    private val broadcastTopic: String
        get() {
            val baseTopic = baseTopic
            if (baseTopic.isEmpty()) {
                return ""
            }
            val topicTypes = mqttConfig?.topicTypes
            // A null topicTypes skips this check and the topic is still built; the same pattern
            // holds for the other topic types.
            if (topicTypes != null && !topicTypes.contains(MQTTTopicType.BROADCAST)) {
                merror("[MQTT]: 错误: topicTypes does not contain BROADCAST")
                return ""
            }
            return "${baseTopic}/broadcast"
        }

    // 从远程配置中获取 deviceTopic 配置
    private val deviceTopic: String
        get() {
            val baseTopic = baseTopic
            if (baseTopic.isEmpty()) {
                return ""
            }
            val topicTypes = mqttConfig?.topicTypes
            if (topicTypes != null && !topicTypes.contains(MQTTTopicType.DEVICE)) {
                merror("[MQTT]: 错误: topicTypes does not contain DEVICE")
                return ""
            }
            val deviceId = GlobalState.buildClientInfo().deviceId
            if (deviceId.isEmpty()) {
                merror("[MQTT]: 错误: deviceId is null or empty")
                return ""
            }
            // For example "game/abc/device/d1".
            return "${baseTopic}/device/${deviceId}"
        }

    // 从远程配置中获取 playerTopic 配置
    private fun playerTopic(playerId: String): String {
        val baseTopic = baseTopic
        if (baseTopic.isEmpty()) {
            return ""
        }
        val topicTypes = mqttConfig?.topicTypes
        if (topicTypes != null && !topicTypes.contains(MQTTTopicType.PLAYER)) {
            merror("[MQTT]: 错误: topicTypes does not contain PLAYER")
            return ""
        }
        val deviceId = GlobalState.buildClientInfo().deviceId
        if (deviceId.isEmpty()) {
            merror("[MQTT]: 错误: deviceId is null or empty")
            return ""
        }
        if (playerId.isNotEmpty()) {
            // For example "game/abc/device/d1/player/p1".
            return "${baseTopic}/device/${deviceId}/player/${playerId}"
        } else {
            merror("[MQTT]: 错误: playerId is null or empty")
            return ""
        }
    }

    // 从远程配置中获取 roleTopic 配置
    private fun roleTopic(playerId: String, roleId: String): String {
        val baseTopic = baseTopic
        if (baseTopic.isEmpty()) {
            return ""
        }
        val topicTypes = mqttConfig?.topicTypes
        if (topicTypes != null && !topicTypes.contains(MQTTTopicType.ROLE)) {
            merror("[MQTT]: 错误: topicTypes does not contain ROLE")
            return ""
        }
        val deviceId = GlobalState.buildClientInfo().deviceId
        if (deviceId.isEmpty()) {
            merror("[MQTT]: 错误: deviceId is null or empty")
            return ""
        }
        if (playerId.isNotEmpty() && roleId.isNotEmpty()) {
            // For example "game/abc/device/d1/player/p1/role/r1"; unlike playerTopic, an empty id
            // returns "" without logging.
            return "${baseTopic}/device/${deviceId}/player/${playerId}/role/${roleId}"
        } else {
            return ""
        }
    }

    private fun ackMessage(message: MQTTMessage) {
        // Messages without an id are never acked.
        if (message.messageId.isEmpty()) return
        // 发送消息确认响应
        val ackPayload = message.ackPayload?.toString() ?: "{}"
        try {
            // publish goes through runWhenInitialized, so when MQTT is not allowed the ack is only
            // logged as an error and not sent; the catch covers only exceptions thrown
            // synchronously by the call.
            publish(message.ackTopic, ackPayload)
        } catch (e: Exception) {
            merror("[MQTT]: ACK发布失败: ${message.ackTopic} -> error: ${e.message}")
        }
    }

    // 订阅
    private fun subscribe(topic: String) {
        // Every "" from a failed topic builder stops here, so a bad config never reaches the
        // client.
        if (topic.isEmpty()) {
            merror("[MQTT]: 订阅错误: topic is null or empty")
            return
        }
        if (subTopics.contains(topic)) {
            mdebug("[MQTT]: 已订阅 ${topic}")
            return
        }
        mdebug("[MQTT]: 执行订阅 ${topic}")
        // Added before the client call; handleSubscribed removes the topic again if the broker
        // rejects it while connected.
        subTopics.add(topic)
        mqttClient.subscribe(topic, { topic, message ->
            handleMessage(topic, message)
        }) { status ->
            handleSubscribed(topic, status)
        }
    }

    // 取消订阅
    private fun unsubscribe(topic: String) {
        if (topic.isEmpty()) {
            merror("[MQTT]: 退订失败: topic is empty")
            return
        }
        mdebug("[MQTT]: 退订: $topic")
        mqttClient.unsubscribe(topic)
        // Removed only after the client call returns, so an exception from unsubscribe leaves the
        // topic recorded.
        subTopics.remove(topic)
    }

    // 校验MQTT配置
    private fun validateInitConfig(initConfig: MQTTInitConfig): Boolean {
        // Both region and endPoint must be non-empty before the client is initialized.
        if (initConfig.region.isEmpty()) {
            merror("[MQTT]: 配置错误: region is empty")
            return false
        }
        if (initConfig.endPoint.isEmpty()) {
            merror("[MQTT]: MQTT 配置错误: endPoint is empty")
            return false
        }
        return true
    }

    // 供组件使用: 连接MQTT
    fun connectMqttIfNeeded() {
        runWhenInitialized { mqttConfig ->
            mdebug("[MQTT]: 配置允许 MQTT")
            // Uses connectConfig, while initialization uses initConfig; the status callback drives
            // the initialized flag.
            mqttClient.connect(mqttConfig.connectConfig) { status ->
                when (status) {
                    MQTTConnectStatus.CONNECTING -> mdebug("[MQTT] 正在连接")
                    MQTTConnectStatus.CONNECTED -> {
                        mdebug("[MQTT] 已连接")
                        // Set before handleConnected, so its subscribe calls do not trigger
                        // another initialize.
                        initialized = true
                        // 处理连接成功
                        handleConnected()
                    }

                    MQTTConnectStatus.DISCONNECTED -> {
                        mdebug("[MQTT] 断开连接")
                        // subTopics is kept, so the next CONNECTED resubscribes exactly these
                        // topics.
                        initialized = false
                    }

                    // initialized stays unchanged on error, unlike DISCONNECTED.
                    MQTTConnectStatus.CONNECTION_ERROR -> {
                        merror("MQTT 错误: $status")
                    }

                    else -> merror("MQTT 错误: $status")
                }
            }
        }
    }

    // 断开MQTT连接
    fun disconnect() = enforceConnect { mqttConfig ->
        mqttClient.disconnect()
    }

    fun handleSubscribed(topic: String, status: MQTTSubscribeStatus) {
        if (status == MQTTSubscribeStatus.SUCCESS) {
            mdebug("[MQTT]: 订阅成功: $topic")
        } else {
            merror("[MQTT]: subscribe:$topic  -> failed: $status")
            // While disconnected the topic is kept, so handleConnected retries it on the next
            // connection.
            if (mqttClient.isConnected) subTopics.remove(topic)
        }
    }

    // 发布消息
    fun publish(topic: String, message: String, qos: Int = 1) = runWhenInitialized { mqttConfig ->
        mdebug("[MQTT]: 开始确认消息: $message -> $topic")
        mqttClient.publish(topic, message, qos) { status ->
            mdebug("[MQTT]: 确认消息发送完成: $message -> Result: ${status.name} ")
        }
    }

    // 使用 > 需要 MQTT 被允许且配置存在才执行逻辑, 未初始化时先初始化客户端
    fun runWhenInitialized(block: (MQTTConfig) -> Unit) {
        // The order is fixed: allowed, then config present, then initialize if needed, then block.
        if (!allowed) {
            merror("[MQTT]: MQTT is not allowed")
            return
        }
        if (mqttConfig == null) {
            merror("[MQTT]: 配置不存在")
            return
        }
        if (!initialized) {
            // Validation runs only while not initialized; an invalid initConfig stops the block as
            // well.
            val validInitConfig = validateInitConfig(mqttConfig!!.initConfig)
            if (!validInitConfig) return
            mqttClient.initialize(mqttConfig!!.initConfig)
        }
        // 从远程配置中获取 mqttConfig 配置
        block(mqttConfig!!)
    }

    // 初始化MQTT
    fun setup(engine: MQTTEngine) {
        // Replaces the client without resetting subTopics or initialized.
        mqttClient = MQTTClient(engine)
    }

    // 供组件使用: 订阅 playerTopic, 退订旧的 roleTopic, 更新 roleTopic
    // playerId 是来之切换用户操作
    // roleId 是为了更新 roleTopic
    fun subscribePlayerIfNeeded(oldPlayerId: String?, newPlayerId: String, oldRoleId: String?) = enforceConnect { mqttConfig ->
        if (oldPlayerId == newPlayerId) return@enforceConnect
        // 取消订阅旧的playerTopic
        mdebug("[MQTT]: 开始订阅")
        // A null old id means there was no previous player, so nothing is unsubscribed.
        if (oldPlayerId != null) {
            if (oldPlayerId.isEmpty()) {
                mdebug("[MQTT]: 取消订阅: playerId is empty")
            } else {
                val oldPlayerTopic = playerTopic(oldPlayerId)
                // 取消订阅旧的playerTopic
                unsubscribe(oldPlayerTopic)
                // 取消订阅旧的roleTopic
                if (oldRoleId != null) {
                    if (oldRoleId.isEmpty()) {
                        mdebug("[MQTT]: 退订: 角色ID为空")
                    } else {
                        // The old role topic embeds the old player id, so it must be removed
                        // together with the old player.
                        val oldRoleTopic = roleTopic(oldPlayerId, oldRoleId)
                        unsubscribe(oldRoleTopic)
                    }
                }
            }
        }
        // The new player's role topic is not subscribed here; subscribeRoleIfNeeded covers that.
        if (newPlayerId.isEmpty()) {
            mdebug("[MQTT]: 订阅: newPlayerId is empty")
            return@enforceConnect
        } else {
            // 订阅新的playerTopic
            val newPlayerTopic = playerTopic(newPlayerId)
            subscribe(newPlayerTopic)
        }
    }

    // 供组件使用: 退订旧的 roleTopic, 订阅 roleTopic
    // playerId 是来之切换用户操作
    // oldRoleId 是为了更新 roleTopic
    // newRoleId 是为了更新 roleTopic
    fun subscribeRoleIfNeeded(playerId: String, oldRoleId: String?, newRoleId: String?) = enforceConnect { mqttConfig ->
        if (oldRoleId == newRoleId) return@enforceConnect
        // 取消订阅旧的roleTopic
        if (oldRoleId != null) {
            if (oldRoleId.isEmpty()) {
                mdebug("[MQTT]: 退订: 角色ID为空")
            } else {
                // The old and new role topics are both built under the same playerId.
                val oldRoleTopic = roleTopic(playerId, oldRoleId)
                unsubscribe(oldRoleTopic)
            }
        }
        // 订阅新的roleTopic
        if (newRoleId != null) {
            if (newRoleId.isEmpty()) {
                mdebug("[MQTT]: 订阅: 角色ID为空")
            } else {
                val newRoleTopic = roleTopic(playerId, newRoleId)
                subscribe(newRoleTopic)
            }
        }
    }

}
