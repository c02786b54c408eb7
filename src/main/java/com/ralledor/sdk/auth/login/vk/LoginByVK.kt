/*
 * Runs VK ID authorization as soon as the activity is created and returns the outcome to the
 * caller as an AuthInfo result before finishing. onCreate reads an optional uuid extra,
 * initializes VKID and starts authorize with vkAuthCallback. The callback maps success, user
 * cancel and other failures to AuthInfo values typed SUCCESS, CANCEL or FAIL. Every outcome,
 * including an exception from authorize, passes through setResult, which logs it, packs the
 * AuthInfo and uuid into the result intent and finishes.
 */
package com.ralledor.sdk.auth.login.vk

import android.content.Intent
import android.os.Bundle
import com.ralledor.core.entities.RevealedPlatform
import com.ralledor.core.logging.mdebug
import com.ralledor.sdk.auth.entity.AuthInfo
import com.ralledor.sdk.common.core.Constant
import com.ralledor.sdk.common.ui.base.BaseActivity
import com.vk.api.sdk.VK
import com.vk.dto.common.id.UserId
import com.vk.id.AccessToken
import com.vk.id.VKID
import com.vk.id.VKIDAuthFail
import com.vk.id.auth.VKIDAuthCallback
import com.vk.id.auth.VKIDAuthParams

class LoginByVK : BaseActivity() {
    private lateinit var logStr: StringBuffer
    /**
     * Value echoed back in the result; it stays empty when the launching intent carries no uuid
     * extra.
     */
    private var uuid = ""
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 初始化日志
        logStr = StringBuffer()
        
        // 获取 uuid
        val uuidExtra = intent.getStringExtra("uuid")
        if (uuidExtra != null) {
            uuid = uuidExtra
        }
        
        try {
            // An init failure is only logged; authorization is still attempted, and any exception
            // it throws is reported as FAIL below.
            VKID.init(this)
        } catch (e: Exception) {
            mdebug("VKID init failed: ${e.message}")
        }

        // 创建授权参数
        try {
            // Requests the EMAIL, FRIENDS, WALL and PHOTOS scopes; the outcome arrives in
            // vkAuthCallback rather than as a return value of this call.
            VKID.instance.authorize(
                this, // 作为 LifecycleOwner
                vkAuthCallback, // 实现 VKIDAuthCallback 接口
                VKIDAuthParams.Builder().apply {
                    scopes = setOf("EMAIL","FRIENDS","WALL","PHOTOS")
                }.build()
            )
        } catch (e: Exception) {
            // When authorize throws, the caller still gets a FAIL result, with "Unknown error" if
            // the exception has no message.
            setResult(AuthInfo(
                authType = RevealedPlatform.VK,
                type = Constant.FAIL,
                message = "VK login failed: ${e.message ?: "Unknown error"}"
            ))
        }
    }


    private fun setResult(authInfo: AuthInfo) {
        // logStr is appended to only here, so the debug log shows just the final result message.
        logStr.append("\n").append("setResult -> ${authInfo.message}")
        mdebug("VK登录日志：\n ${logStr}")
        val intent = Intent()
        val type = authInfo.type
        intent.putExtra("data", authInfo)
        // The uuid extra is added only when one was received, so callers that sent none get only
        // the data extra.
        if(uuid.isNotEmpty()){
            intent.putExtra("uuid", uuid)
        }
        // The AuthInfo type is used directly as the activity result code the caller receives.
        setResult(type, intent)
        finish()
    }

    private val vkAuthCallback = object : VKIDAuthCallback {
        override fun onAuth(accessToken: AccessToken) {
            // Authorization successful.

            mdebug("VK Login Success: ${accessToken.userData.email} -> ${accessToken.userData.phone}")
            mdebug("VK Login Success: Scopes = ${accessToken.scopes} -> ${accessToken.userData.firstName} -> ${accessToken.userData.lastName}")
            mdebug("VK Login Success: IdToken received = ${accessToken.idToken != null}")

            // Stores the token in the VK API SDK with an empty secret, the expiry narrowed to Int
            // and the current time as its creation time, so later VK API calls can use it.
            VK.saveAccessToken(
                UserId(accessToken.userID),
                accessToken.token,
                "",
                accessToken.expireTime.toInt(),
                System.currentTimeMillis()
            )
            
            // 创建成功结果并返回
            val successInfo = AuthInfo(
                authType = RevealedPlatform.VK,
                type = Constant.SUCCESS,
                message = "login vk is success"
            )
            successInfo.id = accessToken.userID.toString()
            // The display name falls back from email to phone to first and last name; with neither
            // email nor phone and names A and B, the name is "A B".
            successInfo.name = accessToken.userData.email ?: accessToken.userData.phone
                ?: (accessToken.userData.firstName + " " + accessToken.userData.lastName)
            successInfo.token = accessToken.token
            
            setResult(successInfo)
        }

        override fun onFail(fail: VKIDAuthFail) {
            // Only VKIDAuthFail.Canceled maps to CANCEL; every other failure becomes FAIL and
            // carries the failure description.
            if (fail is VKIDAuthFail.Canceled) {
                // 用户取消授权
                val cancelInfo = AuthInfo(
                    authType = RevealedPlatform.VK,
                    type = Constant.CANCEL,
                    message = "VK login canceled by user"
                )
                setResult(cancelInfo)
            } else {
                val errorInfo = AuthInfo(
                    authType = RevealedPlatform.VK,
                    type = Constant.FAIL,
                    message = "VK login failed: ${fail.description}"
                )
                setResult(errorInfo)
            }
        }
    }


}
