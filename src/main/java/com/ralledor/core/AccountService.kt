/*
 * Wraps the player-account endpoints on top of RestApi.request, turning JSON responses into typed
 * promise results via then. fetchConnectedPlatforms caches the server's connected-platform list in
 * HistoryCache, and fetchPlatformConnections merges that list into every login platform from
 * PlatformUtil. Policy acceptance writes a flag into GlobalState.keyValueCache, and game-role
 * submission reads stored attribution and analytics IDs from it.
 */
package com.ralledor.core

import com.ralledor.core.entities.GameRole
import com.ralledor.core.entities.Platform
import com.ralledor.core.entities.PlatformConnectionInfo
import com.ralledor.core.entities.PlatformCredentials
import com.ralledor.core.entities.Player
import com.ralledor.core.entities.VerificationCodeType
import com.ralledor.core.network.HttpMethod
import com.ralledor.core.network.RestfulHttpEngine
import com.ralledor.core.utils.PlatformUtil
import com.ralledor.core.utils.Promise
import com.ralledor.core.utils.PromiseInterface
import com.ralledor.core.utils.then
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

// ==================== 玩家生命周期服务 ====================

class AccountService(
    httpEngine: RestfulHttpEngine,
) : RestApi(httpEngine) {
    // 提交注销申请
    fun submitDeregister(): PromiseInterface<Unit> =
        this.request("/player/submit-deregister").then<JsonElement, Unit> { _, _ -> }

    // 获取关联平台账号列表
    fun fetchConnectedPlatforms(): PromiseInterface<Array<PlatformConnectionInfo>> {
        // A non-null cache short-circuits the request, even an empty one; BaseGameKit clears it
        // when a player signs in or links a platform.
        val cached = HistoryCache.platformConnections
        if (cached != null) return Promise.resolvedPromise(cached)
        return this.request(
            path = "/player/connected-platforms",
            method = HttpMethod.GET,
        ).then<JsonElement, Array<PlatformConnectionInfo>> { _, result ->
            val connections = mutableListOf<PlatformConnectionInfo>()
            // A response without a result key yields an empty array, which is still cached below.
            if (result.jsonObject.containsKey("result")) {
                // A result value that is not a JSON array makes jsonArray throw instead of
                // producing an empty list.
                val arr =
                    result.jsonObject["result"]
                        ?.jsonArray
                connections.addAll(
                    arr?.map { item -> PlatformConnectionInfo(item) } ?: emptyList(),
                )
            }
            // Cached before returning so the next call takes the short-circuit path above.
            HistoryCache.platformConnections = connections.toTypedArray()
            connections.toTypedArray()
        }
    }

    // 获取平台相关信息连接完整的列表
    fun fetchPlatformConnections(): Promise<Array<PlatformConnectionInfo>> {
        val promise = Promise<Array<PlatformConnectionInfo>>()
        // Every login platform starts with empty uuid and nickname, so unconnected platforms stay
        // in the list with blank fields.
        val fullList =
            PlatformUtil.getLoginPlatforms().map { p ->
                PlatformConnectionInfo(uuid = "", nickname = "", platform = p)
            }
        // Example: login platforms [A, B] and server entries [B with uuid u] give [A with blanks,
        // B with u]; server entries for platforms outside the login list are dropped, and
        // duplicates for one platform leave the last entry's values.
        fetchConnectedPlatforms()
            .then { _, entries ->
                fullList.forEach { info ->
                    entries.forEach { entry ->
                        if (info.platform == entry.platform) {
                            info.uuid = entry.uuid
                            info.nickname = entry.nickname
                        }
                    }
                }
                // Result order follows PlatformUtil.getLoginPlatforms, not the server's order.
                promise.resolve(fullList.toTypedArray())
            }.otherwise { _, error -> promise.reject(error) }
        return promise
    }

    // 玩家各项政策确认
    fun submitPolicyAcceptance(): PromiseInterface<Unit> =
        this
            .request(
                path = "/player/policy-acceptance",
                method = HttpMethod.PATCH,
            ).then<JsonElement, Unit> { _, _ ->
                GlobalState.keyValueCache["priority-accept-policy"] = "true"
            }

    // 绑定其他平台账号
    fun connectPlatform(
        platform: Platform,
        credentials: PlatformCredentials,
    ): Promise<Player> {
        val credentialsJson = credentials.serializer()
        val promise = Promise<Player>()
        this
            .request(
                path = "/player/connect",
                params =
                    mapOf(
                        "platform" to platform.platform,
                        "platformCredentials" to credentialsJson,
                        "platformNickname" to credentials.platformNickname,
                    ),
            ).then<JsonElement, Unit> { _, json ->
                val player = Player(json)
                // Resolution happens before the connect action is logged with the platform and
                // credentials.
                promise.resolve(player)
                PlayerLoginLogger.log(player, platform, "connect", credentials)
            }.otherwise { _, e -> promise.reject(e) }
        return promise
    }

    // 上报玩家游戏角色信息
    fun submitGameRole(role: GameRole) {
        // The role goes into the params as its string form, alongside device and analytics IDs
        // read from the key-value cache under their stored keys.
        val roleJson = role.deepCopy().toString()
        // The returned promise is discarded, so callers get no success or failure signal from this
        // call.
        this.request(
            path = "/player/game-role",
            params =
                mapOf(
                    "role" to roleJson,
                    "adjustIdfa" to GlobalState.keyValueCache["adjustIdfa"],
                    "adjustIdfv" to GlobalState.keyValueCache["adjustIdfv"],
                    "adjustAdId" to GlobalState.keyValueCache["adjustAdid"],
                    "adjustGpsAdId" to GlobalState.keyValueCache["adjustGPSAdid"],
                    "taDistinctId" to GlobalState.keyValueCache["tdDistinctId"],
                    "firebaseAppInstanceId" to GlobalState.keyValueCache["appInstanceId"],
                ),
        ).then<JsonElement, Unit> { _, _ -> }
    }

    // 基础服务 — 发送验证码/邮件
    fun sendVerificationCode(
        email: String,
        phone: String,
        codeType: VerificationCodeType,
    ): PromiseInterface<Boolean> =
        this
            .request(
                path = "/auth/send-verification-code",
                params =
                    mapOf(
                        "verificationCodeType" to codeType.typeName,
                        "email" to email,
                        "phone" to phone,
                    ),
            ).then<JsonElement, Boolean> { _, _ -> true }
}
