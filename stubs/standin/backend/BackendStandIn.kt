/*
 * Stand-in for the SDK's own backend (the server behind com.ralledor.core.RestApi: sign-in, accounts, roles and the
 * game's configuration) and for the publisher's real-name pages that RealNameApi uses. A small HTTP server on
 * 127.0.0.1 that keeps players, tokens, linked platforms, roles, issued verification codes and completed real-name
 * profiles in memory and answers from what it was sent. It keeps the orders placed for the roles too: no store can be
 * asked here, so an order is paid only when [storeVerdict] confirms its purchase, which by default it never does. The game configuration it serves is data, read from
 * configurations.json beside this file; a test may replace it or set single entries. Blocks and a player's tips (frozen,
 * warning) are set as an operator would, through [blockedPlayers], [blockedAddresses], [blockedDevices] and
 * [playerTips]; a sign-in meets them. A refusal answers HTTP 4xx
 * with {"code": <int>, "message": "..."}, the codes RestApi turns into the screens' reasons.
 * Start it alone with main (it prints its base URL), or in-process with BackendStandIn().start().
 */
package standin.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random

class BackendStandIn(port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** Served as {"configurations", "commonConfigs", "thirdPartyTokens"} under /game/{gameCode}/... */
    @Volatile
    var configuration: JsonObject = defaultConfiguration()

    /** The verdict /verifyIntegrity answers: nothing here can ask Google, so a token is unevaluated unless a test sets one. */
    @Volatile
    var integrityVerdict: Int = INTEGRITY_UNEVALUATED

    /** Blocks as operators set them: the player ids, client addresses and device ids whose sign-ins are refused. */
    val blockedPlayers: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val blockedAddresses: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val blockedDevices: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** The tips ({"status", "days", "text", "helpUrl"}) a player's sign-ins carry, by player id; "normal" when none. */
    val playerTips: MutableMap<String, JsonObject> = ConcurrentHashMap()

    /** Where the SDK's "serverUrl" setting (and "hhGamesServerUrl" for the real-name pages) should point. */
    val baseUrl: String
        get() = "http://127.0.0.1:${server.address.port}"

    private class Player(val id: String) {
        val links = LinkedHashMap<String, Link>()
        val roles = LinkedHashMap<String, JsonObject>()
        var policyAccepted = false
    }

    private class Link(val uuid: String, val nickname: String)

    private class Session(val playerId: String, val platform: String, val exp: Int, val refresh: Boolean)

    private class Visit(val platform: String, val time: Int)

    private class Order(val id: String, val playerId: String, val productId: String, val roleKey: String) {
        var purchaseToken = ""
        var paid = false
    }

    private class Refusal(val status: Int, val code: Int, message: String) : Exception(message)

    private val players = HashMap<String, Player>()
    private val accounts = HashMap<String, String>()
    private val sessions = HashMap<String, Session>()
    private val codes = HashMap<String, String>()
    private val devices = HashMap<String, LinkedHashMap<String, Visit>>() // each device's players, the latest sign-in last
    private val realNamed = HashSet<String>()
    private val orders = HashMap<String, Order>()
    private var address = ""

    /**
     * The store's answer on a purchase token for a product: true paid, false refused, null when no store could be
     * asked, as here, where the order then stays unpaid. Only a test may put a store in its place.
     */
    @Volatile
    var storeVerdict: (productId: String, purchaseToken: String) -> Boolean? = { _, _ -> null }

    fun start(): BackendStandIn = apply {
        server.createContext("/") { exchange -> answer(exchange) }
        server.start()
    }

    fun stop() = server.stop(0)

    /** The code last issued for an address through /auth/send-verification-code, as the player reads it in the mail. */
    fun issuedCode(address: String): String? = synchronized(this) { codes[address] }

    /** The roles a player has submitted through /player/game-role, each as "serverId/roleId". */
    fun roles(playerId: String): Set<String> = synchronized(this) { players[playerId]?.roles?.keys?.toSet().orEmpty() }

    /** Sets one entry of the served configuration's "result", e.g. ("googleAllowed", JsonPrimitive(false)). */
    fun setConfiguration(key: String, value: JsonElement) {
        val result = configuration["configurations"]?.jsonObject?.get("result")?.jsonObject ?: JsonObject(emptyMap())
        configuration = JsonObject(configuration + ("configurations" to JsonObject(mapOf("result" to JsonObject(result + (key to value))))))
    }

    private fun answer(exchange: HttpExchange) {
        var status = 200
        val body = try {
            synchronized(this) { route(exchange) }
        } catch (e: Refusal) {
            status = e.status
            buildJsonObject { put("code", e.code); put("message", e.message) }
        } catch (e: IllegalArgumentException) {
            status = 400
            buildJsonObject { put("code", 400); put("message", "Unreadable request: ${e.message}") }
        }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.set("Content-Type", if (body is String) "text/html" else "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange): Any {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path.replace(Regex("^/api/v\\d+\\.\\d+/"), "/")
        val body by lazy {
            val text = exchange.requestBody.readBytes().decodeToString()
            if (text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text).jsonObject
        }
        val deviceId = exchange.requestHeaders.getFirst("X-Client-Info")
            ?.let { Json.parseToJsonElement(it).jsonObject.text("deviceId") } ?: ""
        val part = path.trim('/').split('/')
        address = exchange.remoteAddress.address.hostAddress
        return when {
            method == "POST" && path == "/auth/token" -> signIn(body, deviceId)
            method == "POST" && path == "/auth/send-verification-code" -> sendCode(body)
            method == "POST" && path == "/player/connect" -> connect(session(exchange), body, deviceId)
            method == "GET" && path == "/player/connected-platforms" -> buildJsonObject {
                // Every platform the server knows, an unlinked one with an empty uuid (the link screens offer those).
                val links = player(session(exchange)).links
                put("result", JsonArray(PLATFORMS.map { (links[it] ?: Link("", "")).json(it) }))
            }
            method == "PATCH" && path == "/player/policy-acceptance" -> empty { player(session(exchange)).policyAccepted = true }
            method == "POST" && path == "/player/game-role" -> empty {
                val role = Json.parseToJsonElement(body.text("role")).jsonObject
                player(session(exchange)).roles["${role.text("serverId")}/${role.text("roleId")}"] = role
            }
            method == "POST" && path == "/player/submit-deregister" -> empty { deregister(player(session(exchange))) }
            method == "GET" && part.size == 3 && part[0] == "device" && part[2] == "history-accounts" -> history(part[1])
            part.size in 3..4 && part[0] == "game" -> game(method, part.drop(2), body)
            method == "POST" && path == "/payment/order" -> placeOrder(player(session(exchange)), body)
            part.size in 3..4 && part[0] == "payment" && part[1] == "order" -> order(method, part.drop(2), body)
            method == "GET" && Regex("/api/v1/user/profile/[^/]+/check").matches(path) -> {
                if (exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").isBlank()) {
                    throw Refusal(401, 401, "No bearer token")
                }
                buildJsonObject { putJsonObject("data") { put("is_complete", if (part[4] in realNamed) 1 else 0) } }
            }
            Regex("/v2/user/profile/[^/]+/update").matches(path) -> realNamePage(method, part[3])
            else -> throw Refusal(404, 404, "No route for $method $path")
        }
    }

    private fun signIn(body: JsonObject, deviceId: String): JsonObject {
        val credentials = body["platformCredentials"] as? JsonObject ?: JsonObject(emptyMap())
        if (body.text("platform") == "refresh_token") {
            val session = sessions[credentials.text("refreshToken")]?.takeIf { it.refresh && it.exp > now() }
                ?: throw Refusal(401, REFRESH_TOKEN_INVALID, "Refresh token invalid or expired")
            return signedIn(player(session), credentials.text("platform").ifEmpty { session.platform }, deviceId, false)
        }
        val (platform, uuid) = account(body.text("platform"), credentials, deviceId)
        val chosen = credentials.text("uuid")
        if (chosen.isNotEmpty() && chosen != uuid) throw Refusal(403, UUID_NONIDENTICAL, "Signed in to another account than $chosen")
        val known = accounts["$platform:$uuid"]?.let { players[it] }
        if (known == null && chosen.isNotEmpty()) throw Refusal(404, USER_NOT_EXIST, "No $platform account $chosen")
        val player = known ?: Player(UUID.nameUUIDFromBytes("$platform:$uuid".toByteArray()).toString()).also {
            players[it.id] = it
            link(it, platform, uuid, body.text("platformNickname"))
        }
        return signedIn(player, platform, deviceId, known == null)
    }

    private fun connect(session: Session, body: JsonObject, deviceId: String): JsonObject {
        val player = player(session)
        val (platform, uuid) = account(body.text("platform"), body["platformCredentials"] as? JsonObject ?: JsonObject(emptyMap()), deviceId)
        val owner = accounts["$platform:$uuid"]
        if (owner != null && owner != player.id) throw Refusal(409, PLAYER_ALREADY_EXIST, "The $platform account is linked to another player")
        player.links[platform]?.let { accounts.remove("$platform:${it.uuid}") }
        link(player, platform, uuid, body.text("platformNickname"))
        return signedIn(player, session.platform, deviceId, false)
    }

    // The account that credentials prove: its platform as the server names it, and its uuid.
    private fun account(platform: String, credentials: JsonObject, deviceId: String): Pair<String, String> = when (platform) {
        "device" -> "device" to deviceId.ifEmpty { throw Refusal(400, CREDENTIAL_MISMATCH, "No device id in the client info") }
        "verification_code" -> {
            val email = credentials.text("email").ifEmpty { throw Refusal(400, CREDENTIAL_MISMATCH, "No email") }
            if (codes[email] == null || codes[email] != credentials.text("code")) {
                throw Refusal(400, VERIFICATION_CODE_INVALID, "Wrong verification code for $email")
            }
            codes.remove(email)
            "email" to email
        }
        "facebook", "google", "vk", "line", "kakao" -> {
            // No provider to ask here: an ID token names its account by its subject, any other token by itself.
            val token = credentials.text("accessToken").ifEmpty { throw Refusal(400, CREDENTIAL_MISMATCH, "No $platform token") }
            val claims = token.split('.').getOrNull(1)?.let {
                runCatching { Json.parseToJsonElement(Base64.getUrlDecoder().decode(it).decodeToString()).jsonObject }.getOrNull()
            }
            platform to (claims?.text("sub")?.ifEmpty { null } ?: token)
        }
        else -> throw Refusal(400, CREDENTIAL_MISMATCH, "Unknown platform $platform")
    }

    private fun link(player: Player, platform: String, uuid: String, nickname: String) {
        player.links[platform] = Link(uuid, nickname)
        accounts["$platform:$uuid"] = player.id
    }

    private fun signedIn(player: Player, platform: String, deviceId: String, firstLogin: Boolean): JsonObject {
        if (player.id in blockedPlayers) throw Refusal(403, PLAYER_BLOCKED, "Player ${player.id} is blocked")
        if (address in blockedAddresses) throw Refusal(403, IP_BLOCKED, "Address $address is blocked")
        if (deviceId in blockedDevices) throw Refusal(403, DEVICE_BLOCKED, "Device $deviceId is blocked")
        val now = now()
        if (deviceId.isNotEmpty()) devices.getOrPut(deviceId) { LinkedHashMap() }.run { remove(player.id); put(player.id, Visit(platform, now)) }
        return buildJsonObject {
            put("playerId", player.id)
            put("platform", platform)
            put("playerToken", token(player, platform, now + PLAYER_TOKEN_SECONDS, false))
            put("refreshToken", token(player, platform, now + REFRESH_TOKEN_SECONDS, true))
            put("isFirstLogin", firstLogin)
            put("email", player.links["email"]?.let { JsonPrimitive(it.uuid) } ?: JsonNull)
            put("showPlayerName", player.links[platform]?.nickname.orEmpty())
            put("tipsInfo", playerTips[player.id] ?: buildJsonObject { put("status", "normal") })
        }
    }

    private fun token(player: Player, platform: String, exp: Int, refresh: Boolean): JsonObject {
        val token = UUID.randomUUID().toString()
        sessions[token] = Session(player.id, platform, exp, refresh)
        return buildJsonObject { put("token", token); put("exp", exp) }
    }

    // The session of the request's bearer player token.
    private fun session(exchange: HttpExchange): Session =
        sessions[exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")]
            ?.takeIf { !it.refresh && it.exp > now() && it.playerId in players }
            ?: throw Refusal(401, 401, "Player token invalid or expired")

    private fun player(session: Session) = players[session.playerId] ?: throw Refusal(404, USER_NOT_EXIST, "No player ${session.playerId}")

    private fun sendCode(body: JsonObject): JsonObject = empty {
        val address = body.text("email").ifEmpty { body.text("phone") }.ifEmpty { throw Refusal(400, 400, "No email or phone") }
        val code = "%06d".format(Random.nextInt(1_000_000))
        codes[address] = code
        println("BackendStandIn: ${body.text("verificationCodeType")} code for $address: $code")
    }

    private fun deregister(player: Player) {
        players.remove(player.id)
        player.links.forEach { (platform, link) -> accounts.remove("$platform:${link.uuid}") }
        sessions.values.removeIf { it.playerId == player.id }
        devices.values.forEach { it.remove(player.id) }
    }

    private fun history(deviceId: String) = buildJsonObject {
        put("historyAccounts", JsonArray(devices[deviceId].orEmpty().entries.reversed().mapNotNull { (id, visit) ->
            val player = players[id] ?: return@mapNotNull null
            buildJsonObject {
                put("playerId", id)
                put("platform", visit.platform)
                put("uuid", player.links[visit.platform]?.uuid.orEmpty())
                put("nickname", player.links[visit.platform]?.nickname.orEmpty())
                put("lastLoginTime", visit.time.toString())
                put("gameRoles", JsonArray(player.roles.values.toList()))
                put("verifiablePlatforms", JsonArray(player.links.map { (platform, link) -> link.json(platform) }))
            }
        }))
    }

    private fun game(method: String, part: List<String>, body: JsonObject): JsonElement = when {
        method == "GET" && part == listOf("configurations") -> configuration["configurations"]
        method == "GET" && part.size == 2 && part[1] == "common-configs" -> configuration["commonConfigs"]
        method == "GET" && part == listOf("third-party-tokens") -> configuration["thirdPartyTokens"]
        method == "POST" && part == listOf("verifyIntegrity") -> buildJsonObject {
            if (body.text("integrityToken").isEmpty()) throw Refusal(400, 400, "No integrity token")
            put("status", integrityVerdict)
        }
        else -> throw Refusal(404, 404, "No game route for $method ${part.joinToString("/")}")
    } ?: JsonObject(emptyMap())

    private fun placeOrder(player: Player, body: JsonObject): JsonObject {
        val productId = body.text("productId").ifEmpty { throw Refusal(400, 400, "No product") }
        val roleId = body.text("roleId").ifEmpty { throw Refusal(400, 400, "No role") }
        val order = Order(UUID.randomUUID().toString(), player.id, productId, "${body.text("serverId")}/$roleId")
        orders[order.id] = order
        return buildJsonObject { put("orderId", order.id); put("productId", productId); put("isAuditPeriodOrder", false) }
    }

    // An order is delivered once it is paid and its role is one the player has submitted.
    private fun order(method: String, part: List<String>, body: JsonObject): JsonObject {
        val order = orders[part[0]] ?: throw Refusal(404, 404, "No order ${part[0]}")
        return when {
            method == "GET" && part.size == 1 -> buildJsonObject {
                put("orderId", order.id)
                put("productId", order.productId)
                put("deliveryStatus", when {
                    !order.paid -> "PENDING"
                    players[order.playerId]?.roles?.containsKey(order.roleKey) == true -> "DELIVERED"
                    else -> "FAILED"
                })
            }
            method == "POST" && part.getOrNull(1) == "verify" -> buildJsonObject {
                val token = body.text("purchaseToken")
                val wasPaid = order.paid
                val verdict = when {
                    token.isEmpty() || body.text("productId") != order.productId -> false
                    wasPaid -> token == order.purchaseToken
                    else -> storeVerdict(order.productId, token)
                }
                if (verdict == true) {
                    order.purchaseToken = token
                    order.paid = true
                }
                put("verifyStatus", when (verdict) { true -> "SUCCESS"; false -> "FAILED"; null -> "PENDING" })
                // The revenue of an order is reported once, on the check that found it paid.
                put("isReport", verdict == true && !wasPaid)
                put("isTest", false)
            }
            else -> throw Refusal(404, 404, "No order route for $method ${part.joinToString("/")}")
        }
    }

    // The publisher's page where a role completes its real-name profile; the form posts back here.
    private fun realNamePage(method: String, profile: String): String {
        if (method == "POST") {
            realNamed += profile
            return "<html><body><p>Done.</p><script>Android.closeWindow()</script></body></html>"
        }
        return "<html><body><form method=\"post\"><p>Real name for $profile</p><input name=\"name\"/>" +
            "<button type=\"submit\">Complete</button></form></body></html>"
    }

    private fun Link.json(platform: String) = buildJsonObject { put("platform", platform); put("nickname", nickname); put("uuid", uuid) }

    private fun JsonObject.text(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull ?: ""

    private inline fun empty(block: () -> Unit): JsonObject = JsonObject(emptyMap()).also { block() }

    companion object {
        const val USER_NOT_EXIST = 1001
        const val UUID_NONIDENTICAL = 1002
        const val VERIFICATION_CODE_INVALID = 1003
        const val CREDENTIAL_MISMATCH = 1004
        const val PLAYER_ALREADY_EXIST = 1005
        const val REFRESH_TOKEN_INVALID = 1006
        private val PLATFORMS = listOf("device", "google", "facebook", "apple", "email", "vk", "line", "kakao")
        const val PLAYER_BLOCKED = 1007
        const val IP_BLOCKED = 1008
        const val DEVICE_BLOCKED = 1009
        const val INTEGRITY_UNEVALUATED = -102
        const val PLAYER_TOKEN_SECONDS = 2 * 3600
        const val REFRESH_TOKEN_SECONDS = 30 * 86400

        /** The game configuration shipped beside this file. */
        fun defaultConfiguration(): JsonObject =
            Json.parseToJsonElement(BackendStandIn::class.java.getResource("configurations.json")!!.readText()).jsonObject

        private fun now() = (System.currentTimeMillis() / 1000).toInt()

        /** Starts the stand-in on the port given (any free one when none) and prints its base URL. */
        @JvmStatic
        fun main(args: Array<String>) {
            println("Backend stand-in at " + BackendStandIn(args.firstOrNull()?.toInt() ?: 0).start().baseUrl)
        }
    }
}
