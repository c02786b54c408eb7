/*
 * Configures and starts the Adjust SDK from package settings, then forwards ad-revenue, custom and
 * purchase events to it. init must run first, because it puts the environment, URL strategy,
 * attribution listener and global callback parameters on one config before Adjust.initSdk. It also
 * stores the application that setPushToken needs. Attribution updates are copied into
 * TDSdkManager's user properties, and failures there go to FirebaseSdkManager. An empty
 * adjustAppToken stops init with a warning, which leaves the SDK unstarted and the application
 * null.
 */
package com.ralledor.sdk.track

import android.app.Application

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAdRevenue
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.AdjustEvent
import com.adjust.sdk.LogLevel
import com.ralledor.core.logging.mdebug
import com.ralledor.core.logging.mwarning
import com.ralledor.sdk.common.bridge.AdapterUtil
import com.ralledor.sdk.common.core.Constant
import com.ralledor.sdk.common.core.DeviceInfoUtil
import com.ralledor.sdk.common.entity.PackageSettings

import org.json.JSONObject

/**
 * Adjust SDK的接入管理
 */
object AdjustSdkManager {

    /**
     * Set only by an init that found a token; while it is null, setPushToken drops the token.
     */
    var application: Application? = null

    /**
     * 设置全局的回调参数。这些参数将会在事件中共享
     * @param key 键
     * @param value 值。此字段必须是字符串类型的，如果是别的数据类型，则上报时，此字段不会被上报
     */
    fun addGlobalCallbackParameter(key: String, value: String) {
        // An empty key is skipped, but an empty value is still registered, as store_front_code
        // shows below.
        if (key.isNotEmpty()) Adjust.addGlobalCallbackParameter(key, value)
    }

    fun init(application: Application, isDebug: Boolean) {
        val appToken = PackageSettings.get("adjustAppToken")
        if (appToken.isEmpty()) {
            mwarning("Adjust -> APP_TOKEN is empty.")
            return
        }
        this.application = application
        // isDebug picks the sandbox environment and verbose logging; otherwise events go to
        // production.
        val config = AdjustConfig(
            application,
            appToken,
            if (isDebug) AdjustConfig.ENVIRONMENT_SANDBOX else AdjustConfig.ENVIRONMENT_PRODUCTION
        )
        if (isDebug) config.setLogLevel(LogLevel.VERBOSE)
        val facebookAppId = PackageSettings.get("facebookAppId")
        if (facebookAppId.isNotEmpty()) {
            config.setFbAppId(facebookAppId)
        }

        config.enableSendingInBackground()
        config.enableCostDataInAttribution()
        // Adjust keeps at most 20 recent deduplication ids, so a repeated orderId in logRevenue is
        // dropped only while it is among the last 20.
        config.setEventDeduplicationIdsMaxSize(20)

        // Requests go to these domains in order, with subdomains enabled and data residency off.
        config.setUrlStrategy(
            listOf("adjust.world", "adjust.com"),
            true,
            false
        )
        // Attribution fields are copied into a user property set; a null field, such as the cost
        // of an organic install, is left out. Any exception is printed and reported to Firebase
        // when it has a message, never thrown.
        config.setOnAttributionChangedListener { attribution ->
            try {
                val jsonObject = JSONObject()
                jsonObject.put("sdk_ad_tracker_token", attribution.trackerToken)
                jsonObject.put("sdk_ad_tracker_name", attribution.trackerName)
                jsonObject.put("sdk_ad_network", attribution.network)
                jsonObject.put("sdk_ad_campaign", attribution.campaign)
                jsonObject.put("sdk_ad_adgroup", attribution.adgroup)
                jsonObject.put("sdk_ad_creative", attribution.creative)
                jsonObject.put("sdk_ad_click_label", attribution.clickLabel)
                jsonObject.put("sdk_ad_adid", "")
                jsonObject.put("sdk_ad_cost_type", attribution.costType)
                // NaN 按 0 上报
                jsonObject.put("sdk_ad_cost_amount", attribution.costAmount?.let { if (it.isNaN()) 0.0 else it })
                jsonObject.put("sdk_ad_cost_currency", attribution.costCurrency)
                mdebug("Adjust AttributionChangedListener -> $jsonObject")
                TDSdkManager.setUserSet(jsonObject)
            } catch (e: Exception) {
                e.printStackTrace()
                e.message?.let {
                    FirebaseSdkManager.logCrash(it)
                }
            }
        }
        // The default tracker, like the Facebook app id above, is applied only when its setting is
        // not empty.
        val defaultTracker = PackageSettings.get("adjustDefaultTracker")
        if (defaultTracker.isNotEmpty())
            config.setDefaultTracker(defaultTracker)
        // Each value is read once here and attached to later events. If the TD distinct id or the
        // device id changes after init, this code does not update the parameter.
        addGlobalCallbackParameter("ta_distinct_id", TDSdkManager.getDistinctId())
        addGlobalCallbackParameter("nsdid", DeviceInfoUtil.getDeviceId())
        addGlobalCallbackParameter("game_code", PackageSettings.get("gameCode"))
        addGlobalCallbackParameter("store_code", PackageSettings.get("sCode"))
        addGlobalCallbackParameter("store_front_code", "")
        addGlobalCallbackParameter("bundle_id", application.packageName)
        addGlobalCallbackParameter("ns_sdk_version", Constant.SDK_VERSION)
        // Ids saved in persistent storage are added only when non-empty. Without sdkCore or its
        // storage, none of them is sent.
        val persistentStorage = AdapterUtil.sdkCore?.engine?.persistentStorage
        if (persistentStorage != null) {
            var storedValue = persistentStorage.get("external_id")
            if (storedValue.isNotEmpty())
                addGlobalCallbackParameter("external_id", storedValue)
            storedValue = persistentStorage.get("em")
            if (storedValue.isNotEmpty())
                addGlobalCallbackParameter("em", storedValue)
            storedValue = persistentStorage.get("fb_login_id")
            if (storedValue.isNotEmpty())
                addGlobalCallbackParameter("fb_login_id", storedValue)
        }
        Adjust.initSdk(config)
    }

    /**
     * 上报广告相关收益事件
     * @param mediationName 中介平台名称
     * @param price 广告价格
     * @param currency 币种
     * @param networkName 广告网络名称
     * @param networkPlacement 广告代码位
     * @param unitId 广告id
     * @param customerDataStr 自定义数据
     */
    fun logAdRevenue(
        mediationName: String,
        price: Double,
        currency: String,
        networkName: String,
        networkPlacement: String,
        unitId: String,
        customerDataStr: String
    ) {
        // customerDataStr travels as a callback parameter, not a partner parameter, alongside the
        // network, placement and unit.
        val adRevenue = AdjustAdRevenue(mediationName)
        adRevenue.setRevenue(price, currency)
        adRevenue.setAdRevenueNetwork(networkName)
        adRevenue.setAdRevenuePlacement(networkPlacement)
        adRevenue.setAdRevenueUnit(unitId)
        adRevenue.addCallbackParameter("customerDataStr", customerDataStr)
        Adjust.trackAdRevenue(adRevenue)
        mdebug("Adjust 准备上报广告收入事件：$price $currency $networkName $networkPlacement $unitId")
    }

    /**
     * Adjust事件上报
     * @param eventToken adjust平台创建事件时自动生成的唯一标识token
     * @param params 自定义参数
     */
    fun logEvent(eventToken: String, params: Map<String, Any>?) {
        mdebug("Adjust 准备上报事件：$eventToken")
        val adjustEvent = AdjustEvent(eventToken)
        // Every value is sent through toString as a partner parameter, so 3 becomes "3". A null
        // map tracks the event with no parameters.
        if (params != null) for (param in params) {
            adjustEvent.addPartnerParameter(param.key, param.value.toString())
        }
        Adjust.trackEvent(adjustEvent)
    }

    /**
     * 上报收入监控事件
     * @param eventToken “需要上报的token”
     * @param price “金额”
     * @param currency “币种”
     * @param orderId “上报的交易订单号，防止重复计算收入金额”
     */
    fun logRevenue(eventToken: String, price: Double, currency: String, orderId: String) {
        val adjustEvent = AdjustEvent(eventToken)
        adjustEvent.setRevenue(price, currency)
        // The order id serves as both the deduplication id and a purchaseId callback parameter, so
        // resending an order that is still among the kept ids is not counted twice.
        adjustEvent.setDeduplicationId(orderId)
        adjustEvent.addCallbackParameter("purchaseId", orderId)
        Adjust.trackEvent(adjustEvent)
        mdebug("adjustLogRevenue 准备上报收入事件：$price $currency $orderId")
    }

    /**
     * 更新推送token
     * @param token 推送token
     */
    fun setPushToken(token: String) {
        application?.let {
            Adjust.setPushToken(token, it)
        }
    }
}
