/*
 * Bridges the SDK to an optional Firebase service class through reflection, and runs the Play
 * Integrity and Play age-signals checks. Most methods first confirm, through a lazily cached class
 * lookup, that the service class exists, then call a static method of the same name on it. The
 * integrity path runs from prepareIntegrity through token preparation into checkIntegrity, which
 * sends the token to the server through sdkCore and, depending on the verdict, saves the next
 * check time or shows a Play or SDK dialog. fetchAgeSignals returns a promise that resolves when
 * the age result allows play or a cached expiry is still ahead. Otherwise it rejects after showing
 * a notice, keeping that expiry in persistent storage under "age_signals_cache_time". Each step is
 * logged as a tracking event through NovaKit.
 */
package com.ralledor.sdk.track

import android.app.Application
import android.content.Context
import com.google.android.play.agesignals.AgeSignalsException
import com.google.android.play.agesignals.AgeSignalsManagerFactory
import com.google.android.play.agesignals.AgeSignalsRequest
import com.google.android.play.agesignals.model.AgeSignalsVerificationStatus
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.StandardIntegrityManager
import com.google.android.play.core.integrity.model.IntegrityDialogResponseCode
import com.google.android.play.core.integrity.model.IntegrityDialogTypeCode
import com.google.firebase.FirebaseApp
import com.ralledor.core.entities.IntegrityConfig
import com.ralledor.core.entities.PlayIntegrityStatus
import com.ralledor.core.logging.mdebug
import com.ralledor.core.logging.mwarning
import com.ralledor.core.tracking.TrackingKit
import com.ralledor.core.utils.Promise
import com.ralledor.core.utils.PromiseInterface
import com.ralledor.sdk.NovaKit
import com.ralledor.sdk.common.bridge.AdapterUtil
import com.ralledor.sdk.common.core.reflection.ClazzUtil
import com.ralledor.sdk.common.core.time.DateUtil
import com.ralledor.sdk.common.ui.DialogUtil
import java.util.Date

/**
 * Firebase SDK 管理器
 */
object FirebaseSdkManager {

    /**
     * The same fully qualified name is used for the existence check and for every reflective call.
     * If ClazzUtil.checkClazz cannot find it, the forwarding methods return without calling
     * anything.
     */
    const val SERVICE_CLASS_NAME = "com.ralledor.sdk.firebase.FirebaseSdkService"

    /**
     * Written by prepareIntegrity just before the cloud project number is read. The Play callbacks
     * use the local manager passed to them, not this field.
     */
    private var standardIntegrityManager: StandardIntegrityManager? = null

    /**
     * Lazy, so the class lookup runs once, on first access, and its result is kept for the life of
     * the object.
     */
    private val isFirebaseSdkAvailable: Boolean by lazy {
        ClazzUtil.checkClazz(SERVICE_CLASS_NAME)
    }

    /**
     * 检查Google Play服务是否可用
     */
    fun isGooglePlayAvailable(): Boolean {
        // Without the service class, Play is reported as unavailable. This sends prepareIntegrity
        // and fetchAgeSignals down their unavailable branches.
        if (!isFirebaseSdkAvailable) {
            return false
        }
        // Comparing with true turns a null or non-true reflective result into false.
        return ClazzUtil.invokeStaticMethod<Boolean>(
            SERVICE_CLASS_NAME,
            "isGooglePlayAvailable",
            arrayOf(),
            arrayOf()
        ) == true
    }

    /**
     * 进行完整性检查
     */
    fun prepareIntegrity(application: Application) {
        // 本地环境不处理完整检查
        if (AdapterUtil.sdkCore?.isDebug == true) return
        // The game config and its integrity section are both needed. Missing either one is
        // reported as INTEGRITY_CONFIG_NOT_FOUND, and no dialog is shown.
        val remoteGameConfig = AdapterUtil.sdkCore?.remoteGameConfig
        val integrityConfig = remoteGameConfig?.integrityConfig
        if (remoteGameConfig == null || integrityConfig == null) {
            mdebug("FirebaseSdkService -> prepareIntegrity() -> integrityConfig is null, please check your remoteGameConfig")
            report("INTEGRITY_CONFIG_NOT_FOUND")
            return
        }
        // A config that disallows the check ends here with only a debug log and no report event.
        if (!integrityConfig.isAllowed) {
            mdebug("FirebaseSdkService -> prepareIntegrity() -> integrityConfig is not allowed, skip integrity check")
            return
        }
        // Unlike a missing config, missing Play services are both reported and answered with the
        // SDK's own dialog. The dialog gets the customer email and the isHandlerPrepareError flag.
        if (!isGooglePlayAvailable()) {
            mwarning("FirebaseSdkService -> prepareIntegrity() -> Firebase SDK is not available")
            report("GOOGLE_SERVICE_NOT_AVAILABLE")
            DialogUtil.showIntegrityDialog(
                remoteGameConfig.socialMedia.customerEmail,
                integrityConfig.isHandlerPrepareError
            )
            return
        }
        // 检查请求时间间隔
        if (!DateUtil.isFutureTimePassed("integrity_check_next_time")) {
            // This is the key setNextDoTime writes after a NORMAL verdict, so one passing check
            // suppresses further checks until the saved time is reached.
            mdebug("FirebaseSdkService -> checkIntegrity() -> integrity_check_next_time is not passed, skip integrity check")
            return
        }
        // 创建 StandardIntegrityManager
        val manager = IntegrityManagerFactory.createStandard(application)
        // The manager is stored before the project number is checked, so the field is set even
        // when the check stops at the empty-number branch.
        standardIntegrityManager = manager
        var cloudProjectNumber = ""
        // FirebaseApp.getInstance throws when the default app is not initialized. That exception
        // is logged here and leaves the number empty.
        try {
            // 获取 gcm_defaultSenderId 对应的值
            cloudProjectNumber = FirebaseApp.getInstance().options.gcmSenderId ?: ""
        } catch (e: Exception) {
            mdebug("FirebaseSdkService -> checkIntegrity() -> get gcm_defaultSenderId failed: ${e.message}")
        }
        // An empty number, whether from a thrown exception or a null sender id, ends the check
        // before any Play request is made.
        if (cloudProjectNumber.isEmpty()) {
            mdebug("FirebaseSdkService -> checkIntegrity() -> cloudProjectNumber is empty, please check your gcm_defaultSenderId resource")
            report("CLOUD_PROJECT_NUMBER_EMPTY")
            return
        }
        // From here the work is asynchronous. prepareIntegrityToken returns a Task, and the rest
        // continues only inside its success or failure listener.
        mdebug("FirebaseSdkService -> checkIntegrity() -> prepareIntegrityToken start , cloudProjectNumber: $cloudProjectNumber")
        // 准备完整性令牌 请求参数
        val request = StandardIntegrityManager.PrepareIntegrityTokenRequest.builder()
            .setCloudProjectNumber(cloudProjectNumber.toLong())
            .build()
        // 准备完整性令牌提供者
        manager.prepareIntegrityToken(request)
            .addOnSuccessListener { integrityTokenProvider ->
                mdebug("FirebaseSdkService -> checkIntegrity() -> prepareIntegrityToken success, cloudProjectNumber: $cloudProjectNumber")
                // Each report event from here on carries integrityConfig.deviceHash. The provider
                // goes straight to checkIntegrity with the same manager, config and customer
                // email.
                report(mapOf("type" to "PREPARE_INTEGRITY_TOKEN_PROVIDER_SUCCESS", "device_hash" to integrityConfig.deviceHash))
                checkIntegrity(integrityManager = manager, integrityTokenProvider = integrityTokenProvider, integrityConfig = integrityConfig, email = remoteGameConfig.socialMedia.customerEmail)
            }
            .addOnFailureListener { exception ->
                report(mapOf("type" to "PREPARE_INTEGRITY_TOKEN_PROVIDER_FAILED", "device_hash" to integrityConfig.deviceHash, "message" to (exception.message ?: "Unknown error")))
                // A preparation failure shows the same SDK dialog as unavailable Play services,
                // controlled by isHandlerPrepareError. Post-verdict dialogs use isHandlerError
                // instead.
                DialogUtil.showIntegrityDialog(
                    remoteGameConfig.socialMedia.customerEmail,
                    integrityConfig.isHandlerPrepareError
                )
                mdebug("FirebaseSdkService -> checkIntegrity() -> prepareIntegrityToken failed: ${exception.message}")
            }
    }

    /**
     * 检查完整性
     */
    internal fun checkIntegrity(integrityManager: StandardIntegrityManager, integrityTokenProvider: StandardIntegrityManager.StandardIntegrityTokenProvider, integrityConfig: IntegrityConfig, email: String?) {
        // The request hash is the config's deviceHash, so the token Play returns is bound to that
        // value. The same hash is attached to every event logged below.
        val requestBuilder = StandardIntegrityManager.StandardIntegrityTokenRequest.builder()
        val integrityTokenResponse = integrityTokenProvider.request(
            requestBuilder.setRequestHash(integrityConfig.deviceHash).build()
        )

        // On success, the raw token is sent to the server through sdkCore.reportIntegrityToken.
        // Its promise yields the PlayIntegrityStatus verdict handled in the when below.
        integrityTokenResponse.addOnSuccessListener { response: StandardIntegrityManager.StandardIntegrityToken ->
            mdebug("FirebaseSdkService -> checkIntegrity() -> request success: ${response.token()}")
            report(mapOf("type" to "FETCH_INTEGRITY_TOKEN_SUCCESS", "device_hash" to integrityConfig.deviceHash))
            // sdkCore is read again when the callback runs. If it is null at that moment, only
            // SDK_CORE_IS_NULL is reported: no verdict, no dialog and no next-check time.
            val sdkCore = AdapterUtil.sdkCore
            if (sdkCore != null) {
                sdkCore.reportIntegrityToken(response.token()).then { playIntegrityStatus ->
                    mdebug("FirebaseSdkService -> checkIntegrity() -> reportIntegrityToken status: $playIntegrityStatus")
                    report(mapOf("type" to "REPORT_INTEGRITY_TOKEN_SUCCESS", "status" to playIntegrityStatus.name, "device_hash" to integrityConfig.deviceHash))
                    when (playIntegrityStatus) {
                        // NORMAL is the only verdict that schedules the next check. Every other
                        // verdict leaves the saved time unchanged, so the next prepareIntegrity
                        // call checks again.
                        PlayIntegrityStatus.NORMAL -> {
                            // 正常，记录下次检查时间
                            setNextDoTime(sdkCore.remoteGameConfig?.integrityConfig?.interval ?: 0)
                        }

                        // These account-related verdicts ask Play for the GET_LICENSED dialog;
                        // device failure uses GET_INTEGRITY.
                        PlayIntegrityStatus.ACCOUNT_UNLICENSED,
                        PlayIntegrityStatus.ACCOUNT_UNEVALUATED,
                        PlayIntegrityStatus.UNEVALUATED,
                        PlayIntegrityStatus.UNRECOGNIZED_VERSION -> {
                            // 账户校验未通过，提示玩家
                            showStandardIntegrityDialog(integrityManager, IntegrityDialogTypeCode.GET_LICENSED, email, integrityConfig.isHandlerError, response)
                        }

                        // Like the account verdicts above, this one reaches a Play dialog only
                        // when isHandlerError is true and a usable activity exists; both are
                        // checked inside showStandardIntegrityDialog.
                        PlayIntegrityStatus.DEVICE_NOT_MEETS -> {
                            // 设备不满足要求，提示玩家
                            showStandardIntegrityDialog(integrityManager, IntegrityDialogTypeCode.GET_INTEGRITY, email, integrityConfig.isHandlerError, response)
                        }

                        else -> {
                            // Any other verdict shows the SDK's own dialog instead of a Play
                            // remediation dialog, again controlled by isHandlerError.
                            DialogUtil.showIntegrityDialog(email, integrityConfig.isHandlerError)
                            mdebug("FirebaseSdkService -> checkIntegrity() -> reportIntegrityToken status: $playIntegrityStatus")
                        }
                    }
                }.otherwise { t ->
                    mdebug("FirebaseSdkService -> checkIntegrity() -> reportIntegrityToken failed: ${t.message}")
                    // A server report failure is only logged and reported. No dialog is shown and
                    // no next time is saved, so the check runs again on the next prepareIntegrity
                    // call.
                    report(mapOf("type" to "REPORT_INTEGRITY_TOKEN_FAILED", "device_hash" to integrityConfig.deviceHash, "message" to (t.message ?: "Unknown error")))
                }
            } else {
                mdebug("FirebaseSdkService -> checkIntegrity() -> SDK core is null, skip reporting integrity token")
                report(mapOf("type" to "SDK_CORE_IS_NULL", "device_hash" to integrityConfig.deviceHash))
            }
        }
        // A failure to fetch the token ends with a report only. No dialog is shown and no
        // next-check time is saved.
        integrityTokenResponse.addOnFailureListener { exception: Exception ->
            mdebug("FirebaseSdkService -> checkIntegrity() -> request failed: ${exception.message}")
            report(mapOf("type" to "FETCH_INTEGRITY_TOKEN_FAILED", "device_hash" to integrityConfig.deviceHash, "message" to (exception.message
                ?: "Unknown error")))
        }
    }

    /**
     * 请求时间
     */
    private fun setNextDoTime(interval: Int) {
        // Writes the key that prepareIntegrity tests with DateUtil.isFutureTimePassed, which ties
        // the two methods together.
        DateUtil.saveFutureTime("integrity_check_next_time", interval)
    }

    /**
     * 显示完整性对话框
     */
    private fun showStandardIntegrityDialog(
        integrityManager: StandardIntegrityManager,
        type: Int,
        email: String?,
        isHandlerError: Boolean,
        response: StandardIntegrityManager.StandardIntegrityToken
    ) {
        // Both of these exits are silent, with no report event: either no current activity has
        // been set up, or the config turns dialogs off.
        if (!AdapterUtil.isInitCurrentActivity) {
            return
        }
        if (!isHandlerError) {
            return
        }
        val currentActivity = AdapterUtil.currentActivity
        // A finishing or destroyed activity cannot host the Play dialog. DIALOG_SHOW_FAILED is
        // reported instead, and no fallback dialog is shown.
        if (currentActivity.isFinishing || currentActivity.isDestroyed) {
            val message = "Current activity is not valid, skip showing dialog"
            reportDialogResult("DIALOG_SHOW_FAILED", message)
            mdebug("FirebaseSdkService -> checkIntegrity() -> current activity is not valid, skip showing dialog")
            return
        }
        try {
            // The dialog request wraps the same token response that produced the verdict. The type
            // code is GET_LICENSED or GET_INTEGRITY, as chosen by the caller.
            val request =
                StandardIntegrityManager.StandardIntegrityDialogRequest.builder()
                    .setActivity(currentActivity)
                    .setTypeCode(type)
                    .setStandardIntegrityResponse(
                        StandardIntegrityManager.StandardIntegrityDialogRequest
                            .StandardIntegrityResponse.TokenResponse(response)
                    )
                    .build()
            // showDialog returns a Task, and its completion listener reports the outcome.
            val dialogResponse = integrityManager.showDialog(request)

            dialogResponse.addOnCompleteListener { task ->
                // 3: 成功, 2: 取消, 1: 失败, 0: 不可用
                if (task.isSuccessful && task.result == IntegrityDialogResponseCode.DIALOG_SUCCESSFUL) {
                    mdebug("FirebaseSdkService -> checkIntegrity() -> showDialog response: DIALOG_SUCCESS")
                    reportDialogResult("DIALOG_SUCCESSFUL", null)
                    return@addOnCompleteListener
                }
                // A failed task is mapped to -1, which matches none of the codes and is reported
                // as DIALOG_UNKNOWN. For example, a user cancel reports DIALOG_CANCELLED and then
                // still opens the SDK dialog.
                val result = if (task.isSuccessful) task.result else -1
                val value = when (result) {
                    IntegrityDialogResponseCode.DIALOG_CANCELLED -> "DIALOG_CANCELLED"
                    IntegrityDialogResponseCode.DIALOG_FAILED -> "DIALOG_FAILED"
                    IntegrityDialogResponseCode.DIALOG_UNAVAILABLE -> "DIALOG_UNAVAILABLE"
                    else -> "DIALOG_UNKNOWN"
                }
                mdebug("FirebaseSdkService -> checkIntegrity() -> showDialog response: $value")
                reportDialogResult(value, null)
                // Every outcome except DIALOG_SUCCESSFUL falls back to the SDK's own dialog. The
                // flag is passed as true directly, since isHandlerError was already true to reach
                // this point.
                DialogUtil.showIntegrityDialog(email, true)
            }
        } catch (e: Exception) {
            val message = "Dialog show exception:${e.message}"
            // Exceptions thrown while building or showing the request are reported, but no
            // fallback dialog is shown.
            reportDialogResult("DIALOG_SHOW_EXCEPTION", message)
        }
    }

    /**
     * 获取推送Token
     */
    fun getPushToken() {
        if (!isFirebaseSdkAvailable) {
            return
        }
        // The result is ignored. The Any? type argument only lets the call accept whatever the
        // service returns.
        ClazzUtil.invokeStaticMethod<Any?>(
            SERVICE_CLASS_NAME,
            "getPushToken",
            arrayOf(),
            arrayOf()
        )
    }

    /**
     * 获取广告ID
     */
    fun getAdIDbyCoroutine(context: Context) {
        if (!isFirebaseSdkAvailable) {
            return
        }
        // The second array lists the parameter types used to find the method. Here it is
        // Context::class.java, not the runtime class of the given context.
        ClazzUtil.invokeStaticMethod<Any?>(
            SERVICE_CLASS_NAME,
            "getAdIDbyCoroutine",
            arrayOf(context),
            arrayOf(Context::class.java)
        )
    }

    /**
     * 记录事件
     */
    fun logEvent(name: String, params: Map<String, Any?>) {
        if (!isFirebaseSdkAvailable) {
            return
        }
        // The declared types are String and java.util.Map, so the service method must take those
        // exact types.
        ClazzUtil.invokeStaticMethod<Any?>(
            SERVICE_CLASS_NAME,
            "logEvent",
            arrayOf(name, params),
            arrayOf(String::class.java, Map::class.java)
        )
    }

    /**
     * 记录崩溃信息
     */
    fun logCrash(error: String) {
        if (!isFirebaseSdkAvailable) {
            return
        }
        // The error text is forwarded as a single String argument.
        ClazzUtil.invokeStaticMethod<Any?>(
            SERVICE_CLASS_NAME,
            "logCrash",
            arrayOf(error),
            arrayOf(String::class.java)
        )
    }

    /**
     * 记录调用支付收入
     */
    fun logRevenue(price: Double, currency: String, orderId: String) {
        if (!isFirebaseSdkAvailable) {
            return
        }
        // In Kotlin, Double::class.java is the primitive double class, so the service method must
        // take a primitive double followed by two Strings, in this order.
        ClazzUtil.invokeStaticMethod<Any?>(
            SERVICE_CLASS_NAME,
            "logRevenue",
            arrayOf(price, currency, orderId),
            arrayOf(
                Double::class.java,
                String::class.java,
                String::class.java
            )
        )
    }

    /**
     * 更新UserID
     */
    fun setUserId() {
        if (!isFirebaseSdkAvailable) {
            return
        }
        // Empty argument and type arrays select the no-argument method of this name.
        ClazzUtil.invokeStaticMethod<Any?>(
            SERVICE_CLASS_NAME,
            "setUserId",
            arrayOf(),
            arrayOf()
        )
    }

    /**
     * 记录登录事件
     */
    fun logLoginEvent(platform: String) {
        if (!isFirebaseSdkAvailable) {
            return
        }
        // The platform name is forwarded as the only String argument.
        ClazzUtil.invokeStaticMethod<Any?>(
            SERVICE_CLASS_NAME,
            "logLoginEvent",
            arrayOf(platform),
            arrayOf(String::class.java)
        )
    }

    /**
     * 设置用户授权状态
     */
    fun setConsent(
        adStorage: Boolean,
        analyticsStorage: Boolean,
        adUserData: Boolean,
        adPersonalization: Boolean
    ) {
        if (!isFirebaseSdkAvailable) {
            return
        }
        // Boolean::class.java is the primitive boolean class. The four flags are passed in
        // declaration order, which must match the service method's parameter order.
        ClazzUtil.invokeStaticMethod<Any?>(
            SERVICE_CLASS_NAME,
            "setConsent",
            arrayOf(adStorage, analyticsStorage, adUserData, adPersonalization),
            arrayOf(
                Boolean::class.java,
                Boolean::class.java,
                Boolean::class.java,
                Boolean::class.java,
            )
        )
    }

    /**
     * 获取远程配置
     */
    fun fetchRemoteConfig() {
        // When Play is unavailable this only logs a warning. When it is available, nothing else
        // happens here.
        if (!isGooglePlayAvailable()) {
            mwarning("FirebaseSdkService -> fetchRemoteConfig() -> Firebase SDK is not available")
        }
    }

    private fun report(type: String) {
        // Wraps a bare type string in a one-entry map for the shared integrity event.
        report(mapOf("type" to type))
    }

    private fun ageSignalsAvailable(currentDate: Date, promise: Promise<Unit>, newCacheTime: Long) {
        // A positive value, which is an approval date in milliseconds, is kept as the expiry. Zero
        // or less is replaced by now plus the configured cache seconds.
        var cacheTime = newCacheTime
        // 设置最长有限期限决定是否重新请求年龄数据
        if (cacheTime <= 0L) {
            // Example: with ageSignalsCacheSeconds at 3600 and a current time of 1,000,000 ms, the
            // expiry becomes 1,000,000 + 3,600,000 = 4,600,000 ms. Without a config value, 2592000
            // * 1000 ms is added instead.
            cacheTime = currentDate.time + (AdapterUtil.sdkCore?.remoteGameConfig?.ageSignalsCacheSeconds
                ?: 2592000) * 1000L
        }
        // The expiry is stored as a decimal string for isAgeSignalsCacheValid to parse back. The
        // promise is resolved only after the write.
        AdapterUtil.sdkCore?.engine?.persistentStorage?.set("age_signals_cache_time", cacheTime.toString())
        promise.resolve(Unit)
        // This read-back is only used for the debug log.
        val actualTime = AdapterUtil.sdkCore?.engine?.persistentStorage?.get("age_signals_cache_time")
        mdebug("FirebaseSdkService -> fetchAgeSignals() -> age signals available, cache time set to: $actualTime")
    }

    private fun ageSignalsError(promise: Promise<Unit>, message: String) {
        // Notice type 0 with no date is shown for check failures. The promise is rejected inside
        // the notice's eventually callback, and the stored expiry is left as it was.
        DialogUtil.showAgeSignalsNotice(0, null).eventually {
            mdebug("FirebaseSdkService -> fetchAgeSignals() -> age signals error occurred.")
            promise.reject(Throwable(message))
        }
    }

    private fun ageSignalsNotAvailable(promise: Promise<Unit>, message: String, date: Date?, type: Int) {
        // An empty string parses to no number, which isAgeSignalsCacheValid turns into 0. The next
        // fetchAgeSignals call therefore asks Play again.
        AdapterUtil.sdkCore?.engine?.persistentStorage?.set("age_signals_cache_time", "")
        // The rejection waits for the notice promise, so callers see the failure only after the
        // notice flow ends.
        DialogUtil.showAgeSignalsNotice(type, date).eventually {
            promise.reject(Throwable(message))
            val actualTime = AdapterUtil.sdkCore?.engine?.persistentStorage?.get("age_signals_cache_time")
            mdebug("FirebaseSdkService -> fetchAgeSignals() -> age signals not available, cache time set to: $actualTime")
        }
    }

    /**
     * 判断年龄缓存是否有效
     */
    private fun isAgeSignalsCacheValid(currentDate: Date): Boolean {
        val cacheTime = try {
            // A missing, non-numeric or unreadable value becomes 0. Since 0 is never after the
            // current time, the cache counts as expired.
            AdapterUtil.sdkCore?.engine?.persistentStorage?.get("age_signals_cache_time")?.toLongOrNull() ?: 0L
        } catch (e: Exception) {
            0L
        }
        mdebug("FirebaseSdkService -> fetchAgeSignals() -> age signals cache time: $cacheTime, current time: ${currentDate.time}")
        // The comparison is strict: at the exact expiry instant, the cache is already expired.
        return cacheTime > currentDate.time
    }

    /**
     * 获取基于年龄的在线安全功能信号
     */
    fun fetchAgeSignals(): PromiseInterface<Unit> {
        // Created up front and returned at the end. One of the three age-signal helpers settles it
        // later, from a task listener.
        val promise: Promise<Unit> = Promise()
        val currentDate = DateUtil.currentDate
        // A valid cache resolves right away with a separate, already-resolved promise, and Play is
        // not contacted.
        if (isAgeSignalsCacheValid(currentDate)) {
            mdebug("FirebaseSdkService -> fetchAgeSignals() -> age signals cache is valid, skip checking age signals")
            return Promise.resolvedPromise(Unit)
        }
        // Missing Play services count as a pass. The promise resolves, but no expiry is written,
        // so the next call tries again.
        if (!isGooglePlayAvailable()) {
            mdebug("FirebaseSdkService -> fetchAgeSignals() -> Firebase SDK is not available")
            return Promise.resolvedPromise(Unit)
        }
        // The manager is built from AdapterUtil.application rather than from any context passed
        // in.
        val ageSignalsManager = AgeSignalsManagerFactory.create(AdapterUtil.application)
        val task = ageSignalsManager.checkAgeSignals(AgeSignalsRequest.builder().build())
        task.addOnSuccessListener { ageSignalsResult ->
            val installId = ageSignalsResult.installId() ?: ""
            val userStatus = ageSignalsResult.userStatus()
            // Read once here and reused by the three SUPERVISED branches below.
            val maybeApprovalDate = ageSignalsResult.mostRecentApprovalDate()
            // A missing lower bound becomes 0, so DECLARED without ageLower takes the under-15
            // branch.
            val ageLower = ageSignalsResult.ageLower() ?: 0
            // Null fields are logged as 0, 0L or "", and a null status as -1, so a missing status
            // can be told apart from VERIFIED (0).
            NovaKit.logEvent(
                "sdkAgeSignalsResult", mapOf(
                    "install_id" to installId,
                    "user_status" to (userStatus ?: -1),
                    "age_lower" to (ageSignalsResult.ageLower() ?: 0),
                    "age_upper" to (ageSignalsResult.ageUpper() ?: 0),
                    "most_recent_approval_date" to (ageSignalsResult.mostRecentApprovalDate()?.time
                        ?: 0L)
                ), TrackingKit.TD
            )
            // 按用户状态决定年龄数据是否可用
            when (userStatus) {
                // A null status is treated like VERIFIED: available, with the default cache
                // window.
                null -> {
                    ageSignalsAvailable(currentDate, promise, 0L)
                }

                AgeSignalsVerificationStatus.VERIFIED -> {
                    ageSignalsAvailable(currentDate, promise, 0L)
                }

                AgeSignalsVerificationStatus.UNKNOWN -> {
                    // UNKNOWN always rejects with notice type 5 and no date. It also clears the
                    // cached expiry.
                    ageSignalsNotAvailable(
                        promise,
                        "User age is unknown, and the user is located in an applicable jurisdiction or region",
                        null,
                        5
                    )
                }

                AgeSignalsVerificationStatus.DECLARED -> {
                    // The bound of 15 is inclusive: ageLower 15 passes, while 14 leads to notice
                    // type 6.
                    if (ageLower >= 15) {
                        ageSignalsAvailable(currentDate, promise, 0L)
                    } else {
                        ageSignalsNotAvailable(
                            promise,
                            "If the user's age is less than 15 years old, the SDK determines it as unavailable",
                            null,
                            6
                        )
                    }
                }

                // For the SUPERVISED statuses, an approval date still in the future becomes the
                // cache expiry. A missing date is always "not available" with notice type 2.
                AgeSignalsVerificationStatus.SUPERVISED -> {
                    if (maybeApprovalDate == null) {
                        val message = "Age signals approval date is unavailable."
                        ageSignalsNotAvailable(promise, message, null, 2)
                    } else if (currentDate.before(maybeApprovalDate)) {
                        // Example: an approval date one hour from now becomes the stored expiry,
                        // so the cache lapses at that date instead of after the configured window.
                        ageSignalsAvailable(
                            currentDate,
                            promise,
                            maybeApprovalDate.time
                        )
                    } else {
                        // For SUPERVISED only, a past approval date still counts as available and
                        // gets the default window.
                        ageSignalsAvailable(currentDate, promise, 0L)
                    }
                }

                AgeSignalsVerificationStatus.SUPERVISED_APPROVAL_DENIED -> {
                    // This branch matches SUPERVISED for a missing or future date. It differs only
                    // when the approval date is already past.
                    if (maybeApprovalDate == null) {
                        val message = "Age signals approval date is unavailable."
                        ageSignalsNotAvailable(promise, message, null, 2)
                    } else if (currentDate.before(maybeApprovalDate)) {
                        ageSignalsAvailable(
                            currentDate,
                            promise,
                            maybeApprovalDate.time
                        )
                    } else {
                        // For SUPERVISED_APPROVAL_DENIED, a past approval date means denied; the
                        // date is passed to the notice.
                        val message = "Age signals approval has been denied."
                        ageSignalsNotAvailable(
                            promise,
                            message,
                            maybeApprovalDate,
                            3
                        )
                    }
                }

                AgeSignalsVerificationStatus.SUPERVISED_APPROVAL_PENDING -> {
                    // Again, the null and future-date handling is the same as in the other
                    // SUPERVISED branches.
                    if (maybeApprovalDate == null) {
                        val message = "Age signals approval date is unavailable."
                        ageSignalsNotAvailable(promise, message, null, 2)
                    } else if (currentDate.before(maybeApprovalDate)) {
                        ageSignalsAvailable(
                            currentDate,
                            promise,
                            maybeApprovalDate.time
                        )
                    } else {
                        // For SUPERVISED_APPROVAL_PENDING, a past approval date means still pending;
                        // the date is passed to the notice.
                        val message = "Age signals approval is still pending."
                        ageSignalsNotAvailable(
                            promise, message,
                            maybeApprovalDate,
                            4
                        )
                    }
                }
            }
        }.addOnFailureListener { e ->
            var errorCode = -1000
            // For exceptions other than AgeSignalsException, a null message becomes the text
            // "null" and the code stays -1000. For AgeSignalsException, a null message becomes an
            // empty string and the code comes from the exception.
            var message = e.message.toString()
            if (e is AgeSignalsException) {
                mwarning("FirebaseSdkService -> fetchAgeSignals() -> checkAgeSignals failed with AgeSignalsException: ${e.errorCode}")
                errorCode = e.errorCode
                message = e.message ?: ""
            }
            mwarning("FirebaseSdkService -> fetchAgeSignals() -> checkAgeSignals failed: ${e.message}")
            // Failures are logged under the same event name as successes, with user_status -1.
            NovaKit.logEvent(
                "sdkAgeSignalsResult",
                mapOf(
                    "message" to message,
                    "error_code" to errorCode,
                    "user_status" to -1
                ),
                TrackingKit.TD
            )
            // Example: a plain exception without a message gives "checkAgeSignals failed: null
            // (-1000)". The cached expiry is not changed.
            ageSignalsError(promise, "checkAgeSignals failed: $message ($errorCode)")
        }
        // Returned before either listener runs, so callers always get a promise that is still
        // pending here.
        return promise
    }

    private fun reportDialogResult(type: String, message: String?) {
        // The message entry is always present and is an empty string when none was given.
        val params = mapOf<String, Any>(
            "type" to type,
            "message" to (message ?: ""),
        )
        NovaKit.logEvent("sdkPlayIntegrityDialogResult", params, TrackingKit.TD)
    }

    private fun report(params: Map<String, Any>) {
        // Every integrity-check step shares this event name, and the "type" entry tells the steps
        // apart.
        NovaKit.logEvent("sdkPlayIntegrityCheckResult", params, TrackingKit.TD)
    }
}
