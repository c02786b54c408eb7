/*
 * Starts the bundled partner SDKs from the host Application and forwards a push token to the
 * tracking SDKs. init calls TDSdkManager, AdjustSdkManager, SobotSdkManager and FlexionSdkUtils
 * directly. It reaches the KAKAO manager only by reflection, through its class name, so there is
 * no compile-time reference to that class. The CLASS_NAME constants hold fully qualified class
 * names for these reflective lookups. setPushToken hands the same token to both tracking managers.
 */
package com.ralledor.sdk.common.bridge

import android.app.Application
import com.ralledor.sdk.billing.flexion.FlexionSdkUtils
import com.ralledor.sdk.common.core.reflection.ClazzUtil
import com.ralledor.sdk.sobot.SobotSdkManager
import com.ralledor.sdk.track.AdjustSdkManager
import com.ralledor.sdk.track.TDSdkManager

object PartnerManager {

    //登录
    const val CLASS_NAME_LOGIN_FACEBOOK: String =
        "com.ralledor.sdk.auth.login.facebook.LoginByFacebook"
    /**
     * Each value must match the class's fully qualified name exactly, because it is looked up as a
     * string at runtime.
     */
    const val CLASS_NAME_LOGIN_GOOGLE: String =
        "com.ralledor.sdk.auth.login.google.LoginByGoogle"
    const val CLASS_NAME_LOGIN_KAKAO: String =
        "com.ralledor.sdk.auth.login.kakao.LoginByKakao"
    const val CLASS_NAME_LOGIN_LINE: String =
        "com.ralledor.sdk.auth.login.line.LoginByLine"
    const val CLASS_NAME_LOGIN_VK: String =
        "com.ralledor.sdk.auth.login.vk.LoginByVK"

    //登录第三方lib
    const val CLASS_NAME_LOGIN_KAKAO_LIB: String =
        "com.kakao.sdk.user.UserApiClient"
    const val CLASS_NAME_LOGIN_LINE_LIB: String =
        "com.linecorp.linesdk.auth.LineLoginApi"
    const val CLASS_NAME_LOGIN_VK_LIB: String =
        "com.vk.id.auth.VKIDAuthCallback"

    //KAKAO
    const val CLASS_NAME_KAKAO_MANAGER: String = "com.ralledor.sdk.thirdparty.KakaoUtil"


    /**
     * 初始化第三方sdk
     */
    fun init(application: Application, isDebug: Boolean) {
        //初始化tdsdk
        TDSdkManager.init(application)
        //adjust
        AdjustSdkManager.init(application, isDebug)
        //sobot
        SobotSdkManager.init(application, isDebug = isDebug)
        //flexion
        FlexionSdkUtils.init(application)
        //kakao
        if (ClazzUtil.checkClazz(CLASS_NAME_KAKAO_MANAGER)) {
            // The call runs only when ClazzUtil.checkClazz accepts the name. parameterTypes must
            // match the declared signature of the static init(Application) method.
            ClazzUtil.invokeStaticMethod<Any?>(
                CLASS_NAME_KAKAO_MANAGER,
                "init",
                arrayOf(application),
                parameterTypes = arrayOf(Application::class.java)
            )
        }
    }

    /**
     * push token
     */
    fun setPushToken(token: String) {
        // The token reaches TDSdkManager as the user property fcm_token, and reaches
        // AdjustSdkManager through its own setter.
        TDSdkManager.setUserSet(mapOf("fcm_token" to token))
        AdjustSdkManager.setPushToken(token)
    }

}
