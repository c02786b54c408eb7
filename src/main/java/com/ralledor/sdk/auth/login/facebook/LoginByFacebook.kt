/*
 * Runs a Facebook login and returns an AuthInfo to the launching screen as the activity result.
 * onCreate logs out any existing Facebook session, registers a callback on a fresh CallbackManager
 * and starts the login with the public_profile permission. onActivityResult must forward results
 * to that manager, or the callback never fires. On success a Graph "me" request fills in the id,
 * name and token. Cancel, error and a failed launch produce CANCEL or FAIL results. Every outcome
 * goes through setResult, which echoes the caller's uuid back and finishes the activity.
 */
package com.ralledor.sdk.auth.login.facebook

import android.content.Intent
import android.os.Bundle

import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.login.LoginBehavior
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.ralledor.core.entities.RevealedPlatform
import com.ralledor.core.logging.mdebug
import com.ralledor.sdk.auth.entity.AuthInfo
import com.ralledor.sdk.common.bridge.AdapterUtil
import com.ralledor.sdk.common.core.Constant
import com.ralledor.sdk.common.ui.base.BaseActivity
import com.ralledor.sdk.track.AdjustSdkManager

import org.json.JSONObject

/**
 * 【登录】Facebook 登录页面
 */
internal class LoginByFacebook : BaseActivity() {

    /**
     * Assigned in onCreate, before any activity result can arrive for it.
     */
    private lateinit var callbackManager: CallbackManager
    /**
     * Stays empty unless the launching intent carries a "uuid" extra.
     */
    private var uuid = ""

    /**
     * @param requestCode int: 请求码
     * @param resultCode int: 结果码
     * @param data Intent?: 数据
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 将结果交给 Facebook 回调管理器处理
        callbackManager.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        intent.getStringExtra("uuid")?.let { uuid = it }
        callbackManager = CallbackManager.Factory.create()
        // 登录前先退出当前的 Facebook 会话
        LoginManager.getInstance().logOut()

        val permissions: MutableList<String> = mutableListOf("public_profile")
        LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {

            override fun onSuccess(result: LoginResult) {
                // The Graph request uses the SDK's current access token, while the token reported
                // back is taken from the LoginResult.
                val request = GraphRequest.newMeRequest(
                    AccessToken.getCurrentAccessToken()
                ) { `object`: JSONObject?, response: GraphResponse? ->
                    val info = AuthInfo(RevealedPlatform.FACEBOOK, Constant.SUCCESS, "login fb is success")
                    // When there is no response object or no id, the result is still SUCCESS, with
                    // an empty id and name and only the token filled in.
                    if (`object` != null && `object`.has("id")) {
                        val id = `object`.optString("id")
                        info.id = id
                        val name = `object`.optString("name")
                        info.name = name
                        info.token = result.accessToken.token
                        // Only a non-empty id is written to persistent storage under fb_login_id
                        // and added as a global Adjust callback parameter. The storage write is
                        // skipped if any link in the chain is null.
                        if (id.isNotEmpty()) {
                            AdapterUtil.sdkCore?.engine?.persistentStorage?.set("fb_login_id", id)
                            AdjustSdkManager.addGlobalCallbackParameter("fb_login_id", id)
                        }
                    } else {
                        info.id = ""
                        info.name = ""
                        info.token = result.accessToken.token
                    }
                    this@LoginByFacebook.setResult(info)
                }
                // 请求当前用户的资料字段
                val bundle = Bundle()
                bundle.putString("fields", "id,name,birthday,email,first_name,middle_name,last_name")
                request.parameters = bundle
                // The result arrives asynchronously in the lambda above, and the activity stays
                // open until that lambda calls setResult.
                request.executeAsync()
            }

            override fun onCancel() {
                mdebug("FacebookCallback onCancel")
                this@LoginByFacebook.setResult(
                    AuthInfo(
                        RevealedPlatform.FACEBOOK,
                        Constant.CANCEL,
                        "User cancel"
                    )
                )
            }

            override fun onError(error: FacebookException) {
                mdebug("FacebookCallback ${error.message}")
                this@LoginByFacebook.setResult(
                    AuthInfo(
                        RevealedPlatform.FACEBOOK,
                        Constant.FAIL,
                        error.localizedMessage.orEmpty()
                    )
                )
            }
        })

        // If starting the login throws, it retries once with WEB_ONLY behavior. If the retry also
        // throws, FAIL is reported with the first exception's message, not the retry's.
        try {
            LoginManager.getInstance().logIn(this, permissions)
        } catch (e: Exception) {
            try {
                LoginManager.getInstance().setLoginBehavior(LoginBehavior.WEB_ONLY)
                LoginManager.getInstance().logIn(this, permissions)
            } catch (retryException: Exception) {
                mdebug("FacebookCallback ${retryException.localizedMessage}")
                this@LoginByFacebook.setResult(
                    AuthInfo(
                        RevealedPlatform.FACEBOOK,
                        Constant.FAIL,
                        "Facebook Auth failed: " + e.localizedMessage
                    )
                )
            }
        }
    }

    fun setResult(authInfo: AuthInfo) {
        // The AuthInfo type doubles as the activity result code, so the caller can read the
        // outcome from resultCode and the full details from the "data" extra.
        val resultCode = authInfo.type
        val intent = Intent().apply { putExtra("data", authInfo) }
        if (uuid.isNotEmpty()) {
            // 回传调用方传入的 uuid
            intent.putExtra("uuid", uuid)
        }
        setResult(resultCode, intent)
        finish()
    }

    companion object {
        const val DEFAULT_CODE = 0
    }

}
