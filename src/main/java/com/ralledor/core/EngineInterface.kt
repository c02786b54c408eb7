/*
 * Defines the platform layer the core depends on: utility, DNS, timer and HTTP engines, separate
 * key-value stores for SDK settings, session, persistent, payment-order and event-log data, and a
 * payment handler. It also exposes ad mediation, forwarding hooks for several analytics and
 * attribution SDKs, and native login and prompt screens. Asynchronous calls return
 * PromiseInterface, so core code chains then and otherwise on results such as a chosen Player or a
 * DMA view Int. Core code reaches the implementation through GlobalState.engine, which is
 * nullable, so callers such as AdService must handle it being absent.
 */
package com.ralledor.core

import com.ralledor.core.entities.AdParams
import com.ralledor.core.entities.AdResult
import com.ralledor.core.entities.BrowserType
import com.ralledor.core.entities.Deregister
import com.ralledor.core.entities.GameRole
import com.ralledor.core.entities.LoginHistory
import com.ralledor.core.entities.Player
import com.ralledor.core.entities.RealNameCredentials
import com.ralledor.core.entities.RegionalAgent
import com.ralledor.core.entities.TipsInfo
import com.ralledor.core.network.RestfulHttpEngine
import com.ralledor.core.payment.PaymentHandlerInterface
import com.ralledor.core.storage.MutableKVStorage
import com.ralledor.core.storage.ReadonlyKVStorage
import com.ralledor.core.utils.DnsClientEngine
import com.ralledor.core.utils.PromiseInterface
import com.ralledor.core.utils.TimerEngine
import com.ralledor.core.utils.ToolFunctionInterface

// ==================== 平台引擎接口 ====================

interface EngineInterface {
    // ---- 工具引擎 ----
    val toolFunctions: ToolFunctionInterface

    // ---- DNS 客户端引擎 ----
    val dnsClient: DnsClientEngine

    // ---- 定时器引擎 ----
    val timer: TimerEngine

    // ---- REST API 引擎 ----
    val httpEngine: RestfulHttpEngine

    // ---- SDK 配置存储 ----
    val packageSettings: ReadonlyKVStorage

    // ---- 会话存储 ----
    val sessionStorage: MutableKVStorage

    // ---- 持久化存储 ----
    val persistentStorage: MutableKVStorage

    // ---- 支付订单存储 ----
    val paymentOrderStorage: MutableKVStorage

    // ---- 支付接口 ----
    val paymentHandler: PaymentHandlerInterface

    // ---- 事件日志存储 ----
    val eventLogStorage: MutableKVStorage

    // ================ 服务模块 ================

    fun initAdMediation(): PromiseInterface<Unit>

    // 游戏是否处于后台
    val isEnterBack: Boolean

    // 展示广告并获取广告回调结果
    fun didShowAdCustomer(adParams: AdParams, customerData: String): PromiseInterface<AdResult>

    // ================ TDBase ================

    fun trackLogin(params: Map<String, Any>)
    /**
     * The TDBase user-property calls take untyped maps, so key names and value types are whatever
     * the caller supplies; the interface enforces no schema.
     */
    fun trackUserAdd(params: Map<String, Any>)
    fun trackUserSet(params: Map<String, Any>)
    fun trackUserSetOnce(params: Map<String, Any>)
    /**
     * Overload taking a GameRole instead of a map; Kotlin picks it by argument type, so passing a
     * role never reaches the map version.
     */
    fun trackUserSet(gameRole: GameRole)
    fun trackFirstEvent(name: String, firstCheckId: String, params: Map<String, Any>)
    fun tdLogEvent(name: String, params: Map<String, Any>)

    // ================ AdJust ================

    fun adjustLogAdRevenue(
        mediationName: String,
        price: Double,
        currency: String,
        networkName: String,
        networkPlacement: String,
        unitId: String,
        customerDataStr: String,
    )

    /**
     * Adjust events are identified by an event token rather than a name; revenue is logged
     * separately with price, currency code and order id.
     */
    fun adjustLogEvent(eventToken: String, params: Map<String, Any>)
    fun adjustLogRevenue(eventToken: String, price: Double, currency: String, orderId: String)

    // ================ Facebook ================

    fun facebookLogAdRevenue(price: Double, currency: String)
    /**
     * Facebook ad revenue carries only price and currency, unlike the Adjust variant with
     * mediation, network and placement details.
     */
    fun facebookLogEvent(name: String, params: Map<String, Any>)
    fun facebookLogRevenue(price: Double, currency: String, orderId: String)

    // ================ Firebase ================

    fun firebaseLogEvent(name: String, params: Map<String, Any>)
    fun firebaseLogRevenue(price: Double, currency: String, orderId: String)

    // ================ TIKTOK ================

    fun tiktokLogEvent(name: String, params: Map<String, Any>)
    /**
     * Unlike the Facebook and Firebase revenue calls, the TikTok one also takes an event name.
     */
    fun tiktokLogRevenue(name: String, price: Double, currency: String, orderId: String)

    // ---- 登录界面 ----
    fun showLoginView(): PromiseInterface<Player>

    // ---- 极简登录 ----
    fun showQuickLoginView(): PromiseInterface<Player>

    /**
     * Takes previously recorded LoginHistory entries and, like the other login views, resolves
     * with a Player.
     */
    fun showLoginHistory(loginHistories: Array<LoginHistory>): PromiseInterface<Player>

    // ---- DMA 视图 ----
    fun showDMAView(): PromiseInterface<Int>

    // 提示玩家令牌过期
    fun promptPlayerTokenExpired(): PromiseInterface<Unit>

    // 提示实名认证
    fun promptRealName(
        credentials: RealNameCredentials,
        type: RegionalAgent,
        contentUrl: String,
    ): PromiseInterface<Unit>

    // 注销弹框
    fun promptAccountDeletion(deregister: Deregister): PromiseInterface<Unit>

    // 冻结弹框
    fun promptFrozen(tipsInfo: TipsInfo): PromiseInterface<Unit>

    // 提示网络异常
    fun promptNetworkError()

    // 提示登录封禁
    fun promptPlayerBlock(expToken: String): PromiseInterface<Unit>

    // 提示当前网络属于无效IP
    fun promptIPBlock(expToken: String): PromiseInterface<Unit>

    // 提示登录设备封禁
    fun promptDeviceBlock(expToken: String): PromiseInterface<Unit>

    // 提示 IDFA 权限告知
    fun promptIDFA(): PromiseInterface<Unit>

    // 打开链接/内容,type 区分打开方式
    fun promptTp(content: String, type: BrowserType)

    // 确认协议视图
    fun showConfirmAgreementView(): PromiseInterface<Unit>

    // 显示断网提醒
    fun showConnectNoticeView(): PromiseInterface<Unit>
}
