package com.ralledor.core

import com.ralledor.core.entities.AdEventInfo
import com.ralledor.core.entities.AdErrorType
import com.ralledor.core.entities.AdMediation
import com.ralledor.core.entities.AdParams
import com.ralledor.core.entities.AdResult
import com.ralledor.core.entities.AdType
import com.ralledor.core.entities.AgreementType
import com.ralledor.core.entities.BrowserType
import com.ralledor.core.entities.ClientInfo
import com.ralledor.core.entities.Deregister
import com.ralledor.core.entities.GameRole
import com.ralledor.core.entities.LoginHistory
import com.ralledor.core.entities.Platform
import com.ralledor.core.entities.PlatformConnectionInfo
import com.ralledor.core.entities.PlatformCredentials
import com.ralledor.core.entities.PlayIntegrityStatus
import com.ralledor.core.entities.Player
import com.ralledor.core.entities.RealNameCredentials
import com.ralledor.core.entities.RegionalAgent
import com.ralledor.core.entities.RemoteGameConfig
import com.ralledor.core.entities.ServerType
import com.ralledor.core.entities.TipsStatus
import com.ralledor.core.entities.TokenData
import com.ralledor.core.entities.VerificationCodeType
import com.ralledor.core.events.PlayerConnectedEvent
import com.ralledor.core.events.PlayerSwitchedEvent
import com.ralledor.core.globals.Language
import com.ralledor.core.logging.mdebug
import com.ralledor.core.mqtt.MQTTEngine
import com.ralledor.core.mqtt.MQTTManager
import com.ralledor.core.payment.entities.DeliveryStatus
import com.ralledor.core.payment.entities.OrderPayLoad
import com.ralledor.core.payment.entities.OwnerType
import com.ralledor.core.payment.entities.PayOrder
import com.ralledor.core.payment.entities.PaymentEvent
import com.ralledor.core.payment.entities.PaymentProcessToastType
import com.ralledor.core.payment.entities.PurchaseEvent
import com.ralledor.core.payment.entities.PurchaseResult
import com.ralledor.core.payment.entities.PurchaseStatus
import com.ralledor.core.payment.entities.VerifyOrderResult
import com.ralledor.core.payment.entities.VerifyStatus
import com.ralledor.core.payment.reasons.CheckDeliveryResultFailReason
import com.ralledor.core.payment.reasons.VerifyOrderFailReason
import com.ralledor.core.reasons.AdErrorReason
import com.ralledor.core.reasons.DeviceBlockReason
import com.ralledor.core.reasons.IPBlockReason
import com.ralledor.core.reasons.PlayerBlockReason
import com.ralledor.core.tracking.TrackingEventName
import com.ralledor.core.tracking.TrackingEventParameter
import com.ralledor.core.tracking.TrackingKit
import com.ralledor.core.utils.PlaceHolderUtil
import com.ralledor.core.utils.Promise
import com.ralledor.core.utils.PromiseInterface

/**
 * The core that the SDK's Android side drives: it creates the services over the engine, keeps the
 * signed-in player and the game role in GlobalState, fetches the game's configuration, and signs
 * the player in, silently or through the engine's screens.
 */
class BaseGameKit(val engine: EngineInterface, mqttEngine: MQTTEngine, language: Language) {
    val trackingKit = TrackingKit(engine)
    val backgroundEvents = BackgroundEvents()

    private val services = GlobalState.helpers
    private val timer = engine.timer
    private val useTimeReporter = UseTimeReporter(trackingKit)
    private var activeSince = CommonUtils.nowSeconds()
    private var tokenRefresh: TokenRefreshTask? = null

    init {
        GlobalState.engine = engine
        GlobalState.language = language
        GlobalState.trackingKit = trackingKit
        val http = engine.httpEngine
        services.gameConfigApi = GameConfigApi(http)
        services.loginService = LoginService(http)
        services.accountService = AccountService(http)
        services.paymentApi = PaymentApi(http)
        RealNameVerifier.hhGamesService = RealNameApi(http)
        RealNameVerifier.engine = engine
        MQTTManager.setup(mqttEngine)
        timer.event { refreshTokenIfExpired() }
    }

    var isDebug: Boolean
        get() = GlobalState.debugMode
        set(value) {
            GlobalState.debugMode = value
        }

    var currentLanguage: Language
        get() = GlobalState.language
        set(value) {
            GlobalState.language = value
        }

    val currentPlayer: Player?
        get() = GlobalState.player

    var currentGameRole: GameRole?
        get() = GlobalState.gameRole
        set(value) {
            GlobalState.gameRole = value
        }

    val remoteGameConfig: RemoteGameConfig?
        get() = GlobalState.remoteGameConfig

    val clientInfo: ClientInfo
        get() = GlobalState.buildClientInfo()

    /**
     * Fetches the configurations, the common configs and the third-party tokens, then announces
     * fetchConfigFinished and resolves. Afterwards, without holding the caller, the consent layer
     * is shown once per device, the agreement when the config asks for it first, and the player
     * is signed in silently when the config allows it.
     */
    fun init(): PromiseInterface<Unit> {
        trackingKit.logEvent(TrackingEventName.SDK_INIT_STARTED)
        if (GlobalState.keyValueCache["firstInitTime"].isEmpty()) {
            GlobalState.keyValueCache["firstInitTime"] = CommonUtils.nowSeconds().toString()
            trackingKit.logEvent(TrackingEventName.SDK_DEVICE_ACTIVATION)
        }
        val api = services.gameConfigApi
        return api.fetchConfigurations().then { config ->
            GlobalState.remoteGameConfig = config
            RegionalAgent.current = if (config.hhgameRealNameAuthentication) RegionalAgent.HHGAMES else RegionalAgent.NONE
            trackingKit.logEvent(TrackingEventName.SDK_INIT_REMOTE_CONFIG_FETCHED)
            api.fetchCommonConfigs()
        }.then { _: Any? ->
            api.fetchThirdPartyTokens()
        }.then { _: Any? ->
            GlobalState.ready = true
            backgroundEvents.fetchConfigFinished.notify(FetchConfigFinishedEvent())
            MQTTManager.connectMqttIfNeeded()
            trackingKit.logEvent(TrackingEventName.SDK_INIT_DONE)
        }.also { fetched ->
            fetched.then { askConsent().eventually { askAgreement().eventually { silentLogin() } } }
                .otherwise { mdebug("BaseGameKit: init stopped: ${it.message}") }
        }
    }

    private fun askConsent(): PromiseInterface<Unit> {
        val shownKey = "current_device_is_show_dma_6.6"
        if (GlobalState.keyValueCache[shownKey].isNotEmpty()) return Promise.resolvedPromise(Unit)
        return engine.showDMAView().then<Unit> { result ->
            GlobalState.keyValueCache[shownKey] = result.toString()
            engine.initAdMediation()
        }
    }

    private fun askAgreement(): PromiseInterface<Unit> =
        if (remoteGameConfig?.shouldConfirmAgreement == true) engine.showConfirmAgreementView() else Promise.resolvedPromise(Unit)

    private fun silentLogin() {
        if (currentPlayer != null || remoteGameConfig?.silenceLoginAllowed != true) {
            trackingKit.logEvent(TrackingEventName.SDK_INIT_SKIP_SILENT_LOGGED_IN)
            return
        }
        afterSignIn(services.loginService.autoLogin()).then {
            trackingKit.logEvent(TrackingEventName.SDK_INIT_SILENT_LOGGED_IN)
        }.otherwise { mdebug("BaseGameKit: silent login failed: ${it.message}") }
    }

    /**
     * Signs in with the stored token when there is one, else (or when that fails, or when forced)
     * through the engine's login history or login screen, whose sign-ins pass loginForPlatform (the
     * tips shown there).
     */
    fun login(force: Boolean = false): PromiseInterface<Player> {
        val promise = Promise<Player>()
        val byScreens = { services.loginService.login().takeDelegation(promise) }
        if (force || TokenData.last.isEmpty()) {
            byScreens()
        } else {
            afterSignIn(services.loginService.autoLogin()).then { promise.resolve(it) }.otherwise { byScreens() }
        }
        return promise
    }

    fun loginForPlatform(platform: Platform, credentials: PlatformCredentials): PromiseInterface<Player> =
        afterSignIn(services.loginService.requestToken(platform, credentials))

    /**
     * A player whose tips are not NORMAL sees them first (a frozen player is refused there); the
     * signed-in player then becomes current. A blocked sign-in shows its block.
     */
    private fun afterSignIn(signIn: PromiseInterface<Player>): PromiseInterface<Player> {
        val promise = Promise<Player>()
        signIn.then { player ->
            val tips = if (player.tipsInfo.status == TipsStatus.NORMAL) Promise.resolvedPromise(Unit) else engine.promptFrozen(player.tipsInfo)
            tips.then {
                signedIn(player)
                promise.resolve(player)
            }.otherwise { promise.reject(it) }
        }.otherwise {
            promptBlock(it)
            promise.reject(it)
        }
        return promise
    }

    /** A blocked sign-in shows the engine's prompt for its block. */
    private fun promptBlock(reason: Throwable) {
        val message = reason.message ?: ""
        when (reason) {
            is PlayerBlockReason -> engine.promptPlayerBlock(message)
            is IPBlockReason -> engine.promptIPBlock(message)
            is DeviceBlockReason -> engine.promptDeviceBlock(message)
        }
    }

    private fun signedIn(player: Player) {
        val old = GlobalState.player
        if (old === player) return
        GlobalState.player = player
        PlayerLoginLogger.keep(player)
        HistoryCache.platformConnections = null
        HistoryCache.accounts = emptyArray()
        if (old != null && old.playerId != player.playerId) {
            val oldRole = GlobalState.gameRole
            GlobalState.gameRole = null
            MQTTManager.subscribePlayerIfNeeded(old.playerId, player.playerId, oldRole?.roleId)
            backgroundEvents.playerSwitched.notify(PlayerSwitchedEvent(old.reveal, player.reveal))
        } else {
            MQTTManager.subscribePlayerIfNeeded(old?.playerId, player.playerId, null)
            backgroundEvents.playerConnected.notify(PlayerConnectedEvent(player.reveal))
        }
        val params = mapOf(TrackingEventParameter.PLAYER_ID to player.playerId, "platform" to player.platform.platform)
        engine.trackLogin(params)
        trackingKit.logEvent(TrackingEventName.SDK_LOGIN, params)
        if (player.isFirstLogin) trackingKit.logEvent(TrackingEventName.SDK_NEW_USER, params)
    }

    /** Runs every second on the engine's timer while the game is in front. */
    private fun refreshTokenIfExpired() {
        val player = currentPlayer ?: return
        if (!player.isExpired || tokenRefresh?.token == player.playerToken) return
        tokenRefresh = TokenRefreshTask(player.playerToken)
        services.loginService.autoLogin().then { GlobalState.player = it; PlayerLoginLogger.keep(it) }.otherwise {
            engine.promptPlayerTokenExpired().then { login(true) }
        }
    }

    /** Links another platform to the current player, who then carries it. */
    fun connect(platform: Platform, credentials: PlatformCredentials): PromiseInterface<Player> =
        services.accountService.connectPlatform(platform, credentials).then { player ->
            GlobalState.player = player
            PlayerLoginLogger.keep(player)
            HistoryCache.platformConnections = null
            HistoryCache.accounts = emptyArray()
            player
        }

    fun sendVerificationCode(email: String, codeType: VerificationCodeType): PromiseInterface<Boolean> =
        services.accountService.sendVerificationCode(email, "", codeType)

    /** Asks the player through the engine, then submits the current player's account deletion. */
    fun deregisterAccount(): PromiseInterface<Unit> {
        val player = currentPlayer ?: return Promise.rejectedPromise(Throwable("No player is signed in"))
        val promise = Promise<Unit>()
        engine.promptAccountDeletion(Deregister(player.playerId)).then {
            services.accountService.submitDeregister().takeDelegation(promise)
        }.otherwise { promise.reject(it) }
        return promise.then { trackingKit.logEvent(TrackingEventName.DELETE_ACCOUNT, mapOf(TrackingEventParameter.PLAYER_ID to player.playerId)) }
    }

    fun fetchTotalConnectPlatforms(): PromiseInterface<Array<PlatformConnectionInfo>> =
        services.accountService.fetchPlatformConnections()

    fun getHistoryAccounts(): PromiseInterface<Array<LoginHistory>> = services.loginService.getHistoryAccounts()

    fun setGameRole(
        roleId: String,
        roleName: String,
        serverId: String,
        serverName: String,
        serverType: ServerType,
        level: Int,
        vipLevel: Int,
        coins: Int,
        isFirstLogin: Boolean,
    ) {
        val old = GlobalState.gameRole
        val role = GameRole(roleId, roleName, serverId, serverName, serverType, level, vipLevel, coins, isFirstLogin)
        GlobalState.gameRole = role
        services.accountService.submitGameRole(role)
        engine.trackUserSet(role)
        MQTTManager.subscribeRoleIfNeeded(GlobalState.playerId, old?.roleId, roleId)
        val params = mapOf(
            TrackingEventParameter.ROLE_ID to roleId,
            TrackingEventParameter.ROLE_NAME to roleName,
            TrackingEventParameter.SERVER_ID to serverId,
            TrackingEventParameter.SERVER_NAME to serverName,
            TrackingEventParameter.LEVEL to level,
            TrackingEventParameter.VIP_LEVEL to vipLevel,
        )
        if (old?.roleId != roleId || old.serverId != serverId) {
            if (isFirstLogin) trackingKit.logEvent(TrackingEventName.SDK_CREATE_ROLE, params)
            trackingKit.logEvent(TrackingEventName.SDK_ROLE_USE_START, params)
        } else {
            trackingKit.logEvent(TrackingEventName.SDK_UPDATE_ROLE, params)
            if (level > old.level) trackingKit.logEvent(TrackingEventName.SDK_LEVEL_UP, params)
            if (vipLevel > old.vipLevel) trackingKit.logEvent(TrackingEventName.SDK_VIP_LEVEL_UP, params)
        }
    }

    /** The agreement page's address from the config's dynamic terms, "" when it names none. */
    fun getAgreement(type: AgreementType): String? = remoteGameConfig?.dynamicTerms?.let {
        if (type == AgreementType.USER_AGREEMENT) it.userAgreement else it.privacyAgreement
    }

    /** Fills {gameCode}, {deviceId}, {lang}, {playerId}, {playerToken}, {roleId} and {serverId}, and the extra placeholders given. */
    fun replacePlaceholders(text: String, extraPlaceholders: Map<String, String> = emptyMap()): String {
        val info = clientInfo
        val tokens = mapOf(
            "gameCode" to info.gameCode,
            "deviceId" to info.deviceId,
            "lang" to info.gameLanguage,
            "playerId" to GlobalState.playerId,
            "playerToken" to (currentPlayer?.playerToken ?: ""),
            "roleId" to GlobalState.roleId,
            "serverId" to GlobalState.serverId,
        )
        return PlaceHolderUtil.replacePlaceholders(text, tokens + extraPlaceholders)
    }

    fun showOfficial() {
        open(remoteGameConfig?.socialMedia?.officialWebsite, BrowserType.Browser)
    }

    fun showOfficialRecharge() {
        open(remoteGameConfig?.rechargeOfficialWebsite, remoteGameConfig?.rechargeOfficialWebsiteShowType)
    }

    fun showOrderDetails() {
        open(remoteGameConfig?.orderDetailsUrl?.let { replacePlaceholders(it) }, remoteGameConfig?.orderDetailsShowType)
    }

    private fun open(url: String?, type: BrowserType?) {
        if (!url.isNullOrEmpty()) engine.promptTp(url, type ?: BrowserType.Browser)
    }

    fun verifyRealName(credentials: RealNameCredentials): PromiseInterface<Unit> = RealNameVerifier.verifyRealName(credentials)

    fun reportPrivacyAcceptance(): PromiseInterface<Unit> = services.accountService.submitPolicyAcceptance()

    fun reportIntegrityToken(token: String): PromiseInterface<PlayIntegrityStatus> = services.gameConfigApi.verifyIntegrity(token)

    fun onBecomeActive() {
        activeSince = CommonUtils.nowSeconds()
        timer.resume()
        if (GlobalState.ready) MQTTManager.connectMqttIfNeeded()
    }

    /** Adds the time in front to the day's use time, whose levels (ten minutes each) UseTimeReporter reports. */
    fun onEnterBack() {
        timer.suspend()
        trackingKit.logEvent(TrackingEventName.SDK_ENTER_BG)
        val store = GlobalState.keyValueCache
        val now = CommonUtils.nowSeconds()
        val today = CommonUtils.startOfDayEpoch(now.toLong()).toInt()
        if (store["ol_day"] != today.toString()) {
            store["ol_day"] = today.toString()
            store["ol_seconds"] = "0"
            store["ol_lv_max"] = "0"
        }
        val seconds = (store["ol_seconds"].toIntOrNull() ?: 0) + now - maxOf(activeSince, today)
        store["ol_seconds"] = seconds.toString()
        val reported = store["ol_lv_max"].toIntOrNull() ?: 0
        if (seconds / 600 > reported) useTimeReporter.reportDailyUseTime(reported + 1, seconds / 600)
        if (GlobalState.ready) MQTTManager.disconnect()
    }

    /**
     * Shows an ad through the mediation that the config's weights pick, under the unit id that
     * the third-party tokens give the unit name, with AdService's custom data.
     */
    fun showAdCustomer(adUnitName: String, adType: AdType, placement: String, extensionParam: String): PromiseInterface<AdResult> {
        val mediation = remoteGameConfig?.adMediationRandom?.next()
            ?: return Promise.rejectedPromise(AdErrorReason("DontSupportMediation", "No ad mediation is weighted"))
        val tracking = trackingKit.adEventTracking
        tracking.onGameRequest(mediation, adType, adUnitName, placement, extensionParam)
        val unitId = GlobalState.thirdPartyTokensHolder.value.findAdUnitId(adUnitName, adType, mediation)
        val adParams = AdParams(mediation, adType, unitId, placement)
        val eventInfo = AdEventInfo(mediation, adType, unitId).apply { gamePlacement = placement }
        val promise = Promise<AdResult>()
        AdService.showAd(extensionParam, unitId, adType).then { customerData ->
            engine.didShowAdCustomer(adParams, customerData).takeDelegation(promise)
        }.otherwise { promise.reject(it) }
        return promise.then { result ->
            tracking.onGameRequestResult(eventInfo, AdErrorType.NoError.name, "")
            result
        }.otherwise { error ->
            tracking.onGameRequestResult(eventInfo, (error as? AdErrorReason)?.code ?: AdErrorType.InternalError.name, error.message ?: "")
        }
    }

    fun getAllAdUnitIds(adType: AdType, mediation: AdMediation): Array<String> =
        GlobalState.thirdPartyTokensHolder.value.findAllAdUnitId(adType, mediation)

    /**
     * Places an order for the product and the current role with the backend, runs the store's
     * purchase of it through the engine's payment handler and settles what the store took: the
     * backend verifies it, the handler consumes it and its revenue goes to TrackingKit; for
     * PurchaseEvent.DELIVERED the backend is then asked whether the goods reached the role. When a
     * verification or the delivery check fails, the handler asks the player whether to try again.
     * The order is kept in engine.paymentOrderStorage until it is settled.
     */
    fun purchase(productId: String, extensionParam: String, event: PurchaseEvent): PromiseInterface<PurchaseResult> {
        val player = currentPlayer
        val role = currentGameRole
        if (player == null || role == null) return Promise.rejectedPromise(Throwable("currentGameRole is null"))
        val handler = engine.paymentHandler
        val order = PayOrder(productId).apply {
            payLoad = OrderPayLoad(player.playerId, role.roleId).also { it.serverId = role.serverId }
            ownerType = OwnerType.getEnumByValue(engine.packageSettings.get("sCode"))
            roleId = role.roleId
            roleName = role.roleName
            serverId = role.serverId
        }
        return services.paymentApi.placeOrder(order, extensionParam).await { placed ->
            keepOrder(placed)
            handler.onProcessEvent(PaymentEvent.ORDER_PLACED, placed)
            handler.startPurchase(placed)
        }.await { bought ->
            keepOrder(bought)
            when (bought.purchaseStatus) {
                PurchaseStatus.PURCHASED -> {
                    handler.onProcessEvent(PaymentEvent.PURCHASED, bought)
                    settleOrder(bought, event)
                }
                PurchaseStatus.PENDING -> {
                    handler.promptToast(PaymentProcessToastType.PENDING, bought)
                    Promise.resolvedPromise(bought)
                }
                else -> {
                    engine.paymentOrderStorage.remove(bought.persistentKey)
                    Promise.resolvedPromise(bought)
                }
            }
        }.then { done ->
            PurchaseResult(done.paidOrderId, done.productId, done.purchaseStatus, done.deliveryStatus)
        }.eventually {
            handler.onProcessEvent(PaymentEvent.FINISHED, order)
            handler.finishPurchase()
        }
    }

    private fun keepOrder(order: PayOrder) = engine.paymentOrderStorage.set(order.persistentKey, order.serialized)

    /**
     * The backend's verdict on what the store took: a confirmed purchase is consumed and reported,
     * and its delivery checked when the game waits for it; a refused one is consumed without
     * revenue and comes back FAILED. Giving up on an undecided verdict rejects, and the order stays
     * kept, with the store's purchase left for the handler's later replay.
     */
    private fun settleOrder(order: PayOrder, event: PurchaseEvent): PromiseInterface<PayOrder> {
        val handler = engine.paymentHandler
        return retrying(order, ::VerifyOrderFailReason) {
            verifyOrder(order).then { result ->
                if (result.verifyStatus == VerifyStatus.PENDING) throw Throwable("Order ${order.paidOrderId} is not confirmed yet")
                result
            }
        }.await { result ->
            engine.paymentOrderStorage.remove(order.persistentKey)
            if (result.verifyStatus == VerifyStatus.SUCCESS) {
                handler.onProcessEvent(PaymentEvent.VERIFIED, order)
                consumeAndReport(order, result).await { if (event == PurchaseEvent.DELIVERED) checkDelivery(order) else Promise.resolvedPromise(order) }
            } else {
                order.purchaseStatus = PurchaseStatus.FAILED
                handler.promptToast(PaymentProcessToastType.VERIFY_FAILED, order)
                consumeAndReport(order, result.copy(isReport = false))
            }
        }
    }

    // As the handler's replay does: the product's price onto the order, the purchase consumed (a
    // subscription acknowledged), then the revenue logged. A failure leaves the purchase in the store
    // for that replay, and the order goes on.
    private fun consumeAndReport(order: PayOrder, result: VerifyOrderResult): PromiseInterface<PayOrder> {
        val handler = engine.paymentHandler
        val promise = Promise<PayOrder>()
        handler.fillProductInfo(order).await { filled ->
            if (filled.isSubs && !filled.isAcknowledged) handler.acknowledgeOrder(filled) else handler.consumeOrder(filled)
        }.then {
            trackingKit.logRevenue(order.productAmount, order.productCurrency, order.paidOrderId, order.productId, result.isReport, result.isTest)
        }.otherwise {
            mdebug("BaseGameKit: order ${order.paidOrderId} not consumed: ${it.message}")
        }.eventually { promise.resolve(order) }
        return promise
    }

    // Giving up on an undelivered order keeps the purchase: the order answers with its delivery status.
    private fun checkDelivery(order: PayOrder): PromiseInterface<PayOrder> {
        val promise = Promise<PayOrder>()
        retrying(order, ::CheckDeliveryResultFailReason) {
            services.paymentApi.fetchDeliveryStatus(order.paidOrderId).then { status ->
                order.deliveryStatus = status
                if (status != DeliveryStatus.DELIVERED) throw Throwable("Order ${order.paidOrderId} is not delivered: $status")
                engine.paymentHandler.onProcessEvent(PaymentEvent.DELIVERED, order)
                order
            }
        }.otherwise {
            engine.paymentHandler.promptToast(PaymentProcessToastType.DELIVERY_FAILED, order)
        }.eventually { promise.resolve(order) }
        return promise
    }

    /**
     * Runs step until it succeeds. Each failure goes to the payment handler as reason: the player's
     * retry runs the step again, giving up rejects with that reason.
     */
    private fun <T> retrying(order: PayOrder, reason: (String) -> Throwable, step: () -> PromiseInterface<T>): PromiseInterface<T> {
        val promise = Promise<T>()
        step().then { promise.resolve(it) }.otherwise { error ->
            val failure = reason(error.message ?: "")
            engine.paymentHandler.promoteUserInteraction(failure, order)
                .then { retrying(order, reason, step).takeDelegation(promise) }
                .otherwise { promise.reject(failure) }
        }
        return promise
    }

    // then for a step that answers later: the promise returned settles as the step's promise.
    @Suppress("UNCHECKED_CAST")
    private fun <T, R> PromiseInterface<T>.await(next: (T) -> PromiseInterface<R>): PromiseInterface<R> =
        then<Any?> { next(it) } as PromiseInterface<R>

    /** The server's verdict on what the store took for the order. */
    fun verifyOrder(order: PayOrder): PromiseInterface<VerifyOrderResult> = services.paymentApi.verifyOrder(order)
}
