/*
 * Prepares the custom data string for showing an ad: it serializes the unit id and extension
 * parameter through AdCustomerData, Base64-encodes them with the engine's tool functions and
 * resolves with that string. Rewarded ads first require player, role, server and game role to be
 * set in GlobalState; app-open ads are gated by time elapsed since the first SDK init; any other
 * type is rejected. Failures are reported as AdErrorReason with a code string such as
 * NeedMoreInfo, LimitAccess or InternalError.
 */
package com.ralledor.core

import com.ralledor.core.entities.AdCustomerData
import com.ralledor.core.entities.AdType
import com.ralledor.core.network.RestfulHttpEngine
import com.ralledor.core.reasons.AdErrorReason
import com.ralledor.core.utils.Promise
import com.ralledor.core.utils.PromiseInterface
import com.ralledor.core.utils.then

// ==================== 广告服务 ====================

class AdService(
    httpEngine: RestfulHttpEngine,
) : RestApi(httpEngine) {
    companion object {
        // 显示广告 — 将广告参数编码为 Base64。
        fun showAd(
            extensionParam: String,
            unitId: String,
            adType: AdType,
        ): Promise<String> {
            val promise = Promise<String>()
            when (adType) {
                AdType.REWARDED -> {
                    // Checks run in this order and the first empty value decides the message; that
                    // rejection is rewrapped below as NeedMoreInfo.
                    val gatherPromise: PromiseInterface<Unit> =
                        if (GlobalState.playerId.isEmpty()) {
                            Promise.rejectedPromise(Throwable("Show AD failed for current player is empty"))
                        } else if (GlobalState.roleId.isEmpty()) {
                            Promise.rejectedPromise(Throwable("Show AD failed for current role is empty"))
                        } else if (GlobalState.serverId.isEmpty()) {
                            Promise.rejectedPromise(Throwable("Show AD failed for current server id is empty"))
                        } else if (GlobalState.gameRole == null) {
                            Promise.rejectedPromise(Throwable("Show AD failed for current game role is empty"))
                        } else {
                            Promise.resolvedPromise(Unit)
                        }
                    gatherPromise.then<Unit, Unit> { _, _ ->
                        val customerData = AdCustomerData(unitId, extensionParam).toString()
                        // custom_data: base64 encoded string
                        val base64String =
                            GlobalState.engine?.toolFunctions?.encodeBase64(customerData) ?: ""
                        // A missing engine or tool functions yields an empty string here, which
                        // rejects as InternalError instead of resolving.
                        if (base64String.isEmpty()) {
                            promise.reject(
                                AdErrorReason("InternalError", "Show AD failed for encode base64 failed"),
                            )
                        } else {
                            promise.resolve(base64String)
                        }
                    }.otherwise { _, error ->
                        promise.reject(AdErrorReason("NeedMoreInfo", error.message ?: " Player or role not login "))
                    }
                }

                AdType.APPOPEN -> {
                    try {
                        // An empty stored time counts as 0 and is treated as uninitialized; a
                        // non-numeric value throws NumberFormatException, caught below as
                        // InternalError.
                        val firstInitTimeStr = GlobalState.keyValueCache.get("firstInitTime")
                        val firstInitTime =
                            if (firstInitTimeStr.isEmpty()) {
                                0L
                            } else {
                                firstInitTimeStr.toLong()
                            }
                        if (firstInitTime <= 0) {
                            // Returns a fresh rejected promise directly instead of settling the
                            // local one.
                            return Promise.rejectedPromise(
                                AdErrorReason("SdkNotInitialized", " Please initialize the SDK first."),
                            )
                        } else {
                            val limitTimesStr =
                                GlobalState.keyValueCache.get("appOpenAdLimitTimes")
                            val limitTimes =
                                if (limitTimesStr.isEmpty()) {
                                    // Default gap of 3600 seconds when no limit is stored; a
                                    // stored value must parse as a Long.
                                    3600L
                                } else {
                                    limitTimesStr.toLong()
                                }

                            val currentStepTimestamp = CommonUtils.nowSeconds() - firstInitTime
                            // Example: first init at 1000 and now 4000 gives 3000, not above 3600,
                            // so LimitAccess; at now 4601 it is 3601 and the ad is allowed.
                            // Exactly 3600 is still rejected.
                            if (currentStepTimestamp > limitTimes) {
                                val customerData =
                                    AdCustomerData(unitId, extensionParam).toString()
                                val base64String =
                                    GlobalState.engine?.toolFunctions?.encodeBase64(customerData) ?: "NoValue"
                                promise.resolve(base64String)
                            } else {
                                promise.reject(
                                    AdErrorReason(
                                        "LimitAccess",
                                        "The scheduled display time has not arrived. currentStepTimestamp:$currentStepTimestamp ($limitTimes)",
                                    ),
                                )
                            }
                        }
                    } catch (exception: Exception) {
                        promise.reject(
                            AdErrorReason("InternalError", "Show AD failed for $exception"),
                        )
                    }
                }

                else -> {
                    promise.reject(
                        AdErrorReason("DontSupportAdType", " Don't support $adType ad"),
                    )
                }
            }
            // In the rewarded branch this promise is settled from the gather promise's callbacks
            // rather than inline.
            return promise
        }
    }
}
