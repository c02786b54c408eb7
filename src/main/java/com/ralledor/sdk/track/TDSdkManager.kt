/*
 * Wraps the ThinkingData analytics SDK behind one object. init reads the app id and server URL
 * from PackageSettings, configures TDAnalytics, copies identifiers into AdapterUtil.sharingData,
 * and registers client info as super properties. It then starts TDApp and a TDStrategy trigger
 * listener that may show a dialog. The other methods turn Kotlin maps into JSONObject, mostly by a
 * Gson round trip, and pass them to TDAnalytics tracking, user-property and super-property calls.
 * init has to run first, because every other method calls TDAnalytics directly.
 */
package com.ralledor.sdk.track

import android.app.Application

import cn.thinkingdata.analytics.TDAnalytics
import cn.thinkingdata.analytics.TDConfig
import cn.thinkingdata.analytics.model.TDFirstEventModel
import cn.thinkingdata.core.TDApp
import cn.thinkingdata.core.TDSettings
import cn.thinkingdata.strategy.TDStrategy

import com.google.gson.Gson
import com.ralledor.core.logging.mdebug
import com.ralledor.core.logging.merror
import com.ralledor.core.logging.mwarning
import com.ralledor.sdk.common.bridge.AdapterUtil
import com.ralledor.sdk.common.entity.PackageSettings
import com.ralledor.sdk.common.ui.DialogUtil

import org.json.JSONException
import org.json.JSONObject

object TDSdkManager {

    @Suppress("unused")
    fun enableThirdPartySharing(type: Int = 4) = TDAnalytics.enableThirdPartySharing(type)

    @Suppress("unused")
    fun getDistinctId(): String = TDAnalytics.getDistinctId()

    @Suppress("unused")
    fun init(application: Application) {
        val appId = PackageSettings.get("tdAppId")
        val serverUrl = PackageSettings.get("tdServerUrl")
        // When either setting is empty the method returns before any setup, so TDAnalytics.init,
        // TDApp.init and the strategy listener are all skipped, and later calls in this object
        // reach TDAnalytics without it having been initialized.
        if (appId.isEmpty() || serverUrl.isEmpty()) {
            mwarning("TDAnalytics -> TD_APP_ID or TD_SERVER_URL is empty.")
            return
        }
        val config = TDConfig.getInstance(application, appId, serverUrl)
        config.enableAutoPush()
        TDAnalytics.init(config)
        // 设置debug模式
        if (AdapterUtil.sdkCore?.isDebug == true) TDAnalytics.enableLog(true)
        // 启动所有自动上报功能
        TDAnalytics.enableAutoTrack(63)
        // 保存distinctId到SharingData
        AdapterUtil.sharingData.tdDistinctId = TDAnalytics.getDistinctId()
        // 保存zoneOffset到SharingData
        AdapterUtil.sharingData.zoneOffset = TDAnalytics.getPresetProperties().zoneOffset

        // This check guards the sdkCore!! dereferences below. The clientInfo fields become super
        // properties, which the SDK adds to events tracked after this point.
        if (AdapterUtil.isSdkCoreInit) {
            // 保存deviceId到SharingData
            AdapterUtil.sharingData.deviceId = AdapterUtil.sdkCore!!.clientInfo.deviceId
            // If any put throws a JSONException, setSuperProperties is never reached, so none of
            // these properties are registered.
            try {
                val properties = JSONObject()
                properties.put("device_id", AdapterUtil.sdkCore!!.clientInfo.deviceId)
                properties.put("game_code", AdapterUtil.sdkCore!!.clientInfo.gameCode)
                properties.put("sCode", AdapterUtil.sdkCore!!.clientInfo.sCode)
                properties.put("region_code", AdapterUtil.sdkCore!!.clientInfo.regionCode)
                properties.put("package_name", AdapterUtil.sdkCore!!.clientInfo.packageName)
                properties.put("sdk_version", AdapterUtil.sdkCore!!.clientInfo.sdkVersion)
                properties.put("os", AdapterUtil.sdkCore!!.clientInfo.os)
                properties.put("device_brand", AdapterUtil.sdkCore!!.clientInfo.deviceBrand)
                properties.put(
                    "client_build_version",
                    AdapterUtil.sdkCore!!.clientInfo.clientBuildVersion
                )
                properties.put("game_lang", AdapterUtil.sdkCore!!.clientInfo.gameLanguage)
                TDAnalytics.setSuperProperties(properties)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        //Init TDApp
        val tdSettings = TDSettings()
        tdSettings.appId = appId
        tdSettings.serverUrl = serverUrl
        TDApp.init(application, tdSettings)
        //TDStrategy 初始化结果
        mdebug("TDStrategy 初始化结果: 成功")
        //TD游戏配置中心 开关状态监听
        TDStrategy.setTriggerListener { result ->
            mdebug("触发了 TDStrategy.setTriggerListener： " + result.content)
            // The dialog is shown only when AdapterUtil reports an initialized current activity;
            // otherwise the trigger result is only logged.
            if (AdapterUtil.isInitCurrentActivity) {
                DialogUtil.showMessageDialog(result)
            }
        }
        TDAnalytics.enableThirdPartySharing(4)
    }

    /**
     * Gson serializes the map to a JSON string and JSONObject parses it back, so nested maps and
     * lists become nested JSON. A null map sends the event with empty properties. Any Exception
     * from conversion or tracking is logged and not passed to the caller.
     */
    fun logEvent(name: String, params: Map<String, Any?>?) {
        try {
            val properties: JSONObject = if (params != null) {
                val json = Gson().toJson(params)
                JSONObject(json)
            } else {
                JSONObject()
            }
            TDAnalytics.track(name, properties)
        } catch (e: Exception) {
            merror("TD -> TDLogEvent -> $name report failed. Error: ${e.message}")
            e.printStackTrace()
        }
    }

    @Suppress("unused")
    fun loginAccountId(accountId: String) {
        TDAnalytics.login(accountId)
        val prop: MutableMap<String, Any> = mutableMapOf()
        // Records the zone offset at login as a set-once user property, so a later login does not
        // replace the first stored value. For example, an offset of 8 is stored as 8.0.
        prop["role_create_zone"] = TDAnalytics.getPresetProperties().zoneOffset.toDouble()
        setUserOnce(prop)
    }

    fun setSuperProperties(params: Map<String, Any>) {
        try {
            val superProperties = JSONObject()
            // Unlike the Gson-based methods, values are put directly, so a NaN or infinite Double
            // makes put throw a JSONException, and the whole update is dropped.
            for ((key, value) in params) {
                superProperties.put(key, value)
            }
            // This resolves to the JSONObject overload at the end of the object; it is not a
            // recursive call.
            setSuperProperties(superProperties)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    @Suppress("unused")
    fun setUserOnce(params: Map<String, Any?>?) {
        // A null map is ignored and no call is made. Any Exception is logged and swallowed.
        if (params != null) try {
            val json = Gson().toJson(params)
            val properties = JSONObject(json)
            setUserOnce(properties)
        } catch (e: Exception) {
            merror("TD -> trackUserSetOnce -> 上报失败。 Error: ${e.message}")
            e.printStackTrace()
        }
    }

    @Suppress("unused")
    fun setUserSet(params: Map<String, Any?>?) {
        // Only JSONException is caught here, so any other exception from Gson or userSet reaches
        // the caller.
        if (params != null) try {
            val json = Gson().toJson(params)
            val properties = JSONObject(json)
            setUserSet(properties)
        } catch (e: JSONException) {
            merror("TD -> trackUserSet -> 上报失败。 Error: ${e.message}")
            e.printStackTrace()
        }
    }

    @Suppress("unused")
    fun trackFirstEvent(name: String, firstCheckId: String, params: Map<String, Any?>?) {
        try {
            val properties: JSONObject = if (params != null) {
                val json = Gson().toJson(params)
                JSONObject(json)
            } else {
                JSONObject()
            }
            // setFirstCheckId sets the id that the SDK uses for the first-event check, in place of
            // its default.
            val firstEvent = TDFirstEventModel(name, properties)
            firstEvent.setFirstCheckId(firstCheckId)
            TDAnalytics.track(firstEvent)
            merror("TD -> trackFirstEvent -> 上报完成。 EventName:" + name + " firstCheckId:" + firstCheckId + " ")
        } catch (e: Exception) {
            merror("TD -> trackFirstEvent -> " + "上报失败。 Error: ${e.message}")
            e.printStackTrace()
        }
    }

    @Suppress("unused")
    fun userAdd(params: Map<String, Any?>) {
        try {
            val json = Gson().toJson(params)
            val properties = JSONObject(json)
            TDAnalytics.userAdd(properties)
        } catch (e: Exception) {
            merror("TD -> trackUserAdd -> 上报失败。 Error: ${e.message}")
            e.printStackTrace()
        }
    }

    /**
     * The map-based methods and loginAccountId end in these JSONObject overloads, which call
     * TDAnalytics directly and catch nothing.
     */
    fun setUserOnce(properties: JSONObject) {
        TDAnalytics.userSetOnce(properties)
    }

    fun setUserSet(properties: JSONObject) {
        TDAnalytics.userSet(properties)
    }

    fun setSuperProperties(superProperties: JSONObject) {
        TDAnalytics.setSuperProperties(superProperties)
    }

}
