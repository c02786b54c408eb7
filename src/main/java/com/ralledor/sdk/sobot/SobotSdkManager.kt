/*
 * Starts the Sobot customer-service SDK and opens its chat page, filled with game role, player and
 * client details. Both entry points read the sobotAppKey setting and return at once when it is
 * empty. init sets the API host and starts the SDK that openChat later uses. openChat also relies
 * on AdapterUtil for the language, the client info and the application.
 */
package com.ralledor.sdk.sobot

import android.app.Application
import android.content.res.Configuration

import com.facebook.drawee.backends.pipeline.Fresco
import com.ralledor.core.globals.Language
import com.ralledor.sdk.NovaKit
import com.ralledor.sdk.common.bridge.AdapterUtil
import com.ralledor.sdk.common.core.runtime.ActivityUtil
import com.ralledor.sdk.common.entity.PackageSettings
import com.sobot.chat.ZCSobotApi
import com.sobot.chat.api.apiUtils.SobotBaseUrl
import com.sobot.chat.api.model.Information

object SobotSdkManager {

    /**
     * isNowShow asks NovaKit to show customer service right after setup, and isDebug only toggles
     * the SDK's debug output.
     */
    fun init(application: Application, isNowShow: Boolean = false, isDebug: Boolean = false) {
        val key = PackageSettings.get("sobotAppKey")
        if (key.isEmpty()) return
        SobotBaseUrl.setApi_Host(PackageSettings.get("sobotHost"))
        ZCSobotApi.setSwitchMarkStatus(8, true)
        Fresco.initialize(application)
        ZCSobotApi.initSobotSDK(application, key, "")
        ZCSobotApi.setShowDebug(isDebug)
        // 立刻显示客服
        if (isNowShow) NovaKit.showCustomerService()
    }

    /** 打开在线客服 */
    fun openChat() {
        val key = PackageSettings.get("sobotAppKey")
        if (key.isEmpty()) return
        val info = Information()
        //必填
        info.app_key = key
        val gameRole = AdapterUtil.currentGameRole
        // With no current role, the same five custom-field keys are still sent, each with an empty
        // value. A role with vipLevel 3 gives isVip "1" and vip_level "3", while level 0 gives "0"
        // and "0".
        if (gameRole != null) {
            info.isVip = if (gameRole.vipLevel > 0) "1" else "0" //是否是vip用户，1:是vip，0：不是
            info.vip_level = gameRole.vipLevel.toString()
            //客户的自定义字段
            info.setCustomer_fields(
                mapOf(
                    "f96f32ee46dd47d8b46901ffc840d74b" to gameRole.serverId,   // 服务器 ID
                    "eddf134331af4c73ac49e10222333f71" to gameRole.serverName,  // 服务器名字
                    "2a6eaf249fa84aafb7ced23cca97f771" to gameRole.roleId,      // 角色 ID
                    "733c8418f18343c8ac089da1f2d7b7f3" to gameRole.roleName,    // 角色名字
                    "7c6b4774378c4d38b1734e45e778c5e2" to gameRole.level.toString(), // 等级
                )
            )
        } else {
            info.isVip = "0" //是否是vip用户，1:是vip，0：不是
            info.vip_level = ""
            //客户的自定义字段
            info.setCustomer_fields(
                mapOf(
                    "f96f32ee46dd47d8b46901ffc840d74b" to "",   // 服务器 ID
                    "eddf134331af4c73ac49e10222333f71" to "",   // 服务器名字
                    "2a6eaf249fa84aafb7ced23cca97f771" to "",   // 角色 ID
                    "733c8418f18343c8ac089da1f2d7b7f3" to "",   // 角色名字
                    "7c6b4774378c4d38b1734e45e778c5e2" to "",   // 等级
                )
            )
        }
        // The logged-in player's id fills partnerid. With no player, the device id from the client
        // info is used instead, which is null when sdkCore is absent.
        val player = NovaKit.getCurrentPlayer()
        if (player != null) {
            info.partnerid = player.playerId // 用户的分库
            info.user_name = player.platform.platform // 用户名
        } else {
            info.partnerid = AdapterUtil.sdkCore?.clientInfo?.deviceId // 用户的分库
            info.user_name = "" // 用户名
        }
        // 设置自定义参数用来筛选查询工单
        info.params = mapOf(
            "lang" to AdapterUtil.currentLanguage.lang,
            "gameCode" to AdapterUtil.sdkCore?.clientInfo?.gameCode,
            "os" to AdapterUtil.sdkCore?.clientInfo?.os,
            "bundleId" to AdapterUtil.sdkCore?.clientInfo?.packageName
        )
        // 设置客户标签，用来筛选查询工单
        info.user_label = AdapterUtil.currentLanguage.lang + "," + AdapterUtil.sdkCore?.clientInfo?.gameCode + "," + AdapterUtil.sdkCore?.clientInfo?.os
        // 横屏适配
        if (ActivityUtil.currentActivity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ZCSobotApi.setSwitchMarkStatus(1, true)
        }
        // 是否使用语音识别功能
        info.isUseVoice = false
        // 是否使用机器人文字转语音功能
        info.isUseRobotVoice = false
        // 国际化设置,根据用户的国际化语言
        if (AdapterUtil.isInitApplication) {
            ZCSobotApi.setInternationalLanguage(
                AdapterUtil.application, when (AdapterUtil.currentLanguage) {
                    Language.CHINESE_TRADITIONAL -> "zh-Hant"
                    Language.CHINESE_SIMPLIFIED -> "zh-Hans"
                    else -> AdapterUtil.currentLanguage.lang
                }, true
            )
            ZCSobotApi.openZCChat(AdapterUtil.application, info)
        }
    }
}
