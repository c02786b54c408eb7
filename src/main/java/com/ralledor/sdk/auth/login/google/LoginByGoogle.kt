/*
 * Runs a Google sign-in as a short-lived activity and returns the outcome to its caller as an
 * AuthInfo inside the result Intent. onCreate checks that Play services are available, reads the
 * optional uuid extra and the default_web_client_id string, and builds a GoogleSignInClient that
 * asks for email and an ID token. It then either starts the sign-in intent directly or first signs
 * out a cached account that has not expired. The sign-in screen's answer comes back through
 * onActivityResult, handleSignInResult and handlerAccount. Each branch there ends in the private
 * setResult, which logs the collected logStr trace once, attaches the AuthInfo and uuid, and
 * finishes.
 */
package com.ralledor.sdk.auth.login.google

import android.content.Intent
import android.os.Bundle
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.ralledor.core.entities.RevealedPlatform
import com.ralledor.core.logging.mdebug
import com.ralledor.sdk.auth.entity.AuthInfo
import com.ralledor.sdk.common.core.Constant
import com.ralledor.sdk.common.ui.base.BaseActivity
import com.ralledor.sdk.track.FirebaseSdkManager

class LoginByGoogle : BaseActivity() {
    /**
     * Request code that links the intent started in signIn to the result checked in
     * onActivityResult.
     */
    private val signInRequestCode = 9001
    private lateinit var googleSignInClient: GoogleSignInClient
    /**
     * Trace that onCreate and the handlers add to; it is created in onCreate and logged in one
     * piece by setResult.
     */
    private lateinit var logStr: StringBuffer

    /**
     * Stays empty unless the launching Intent has a uuid extra; setResult sends it back only when
     * it is non-empty.
     */
    private var uuid: String = ""

    private lateinit var activity: LoginByGoogle

    private fun handleSignInResult(task: Task<GoogleSignInAccount>) {
        logStr.append("\nhandleSignInResult")
        // A cancelled task is reported as CANCEL, kept apart from FAIL.
        if (task.isCanceled) {
            setResult(AuthInfo(RevealedPlatform.GOOGLE, Constant.CANCEL, "User cancel"))
            return
        }
        if (task.isSuccessful) {
            try {
                // getResult rethrows the task's failure as ApiException, which is caught below and
                // mapped to FAIL.
                val account: GoogleSignInAccount? = task.getResult(ApiException::class.java)
                handlerAccount(account)
            } catch (e: ApiException) {
                e.printStackTrace()
                setResult(AuthInfo(RevealedPlatform.GOOGLE, Constant.FAIL, "Google sign in is failed"))
            }
        } else {
            setResult(AuthInfo(RevealedPlatform.GOOGLE, Constant.FAIL, "Google sign in is failed"))
        }
    }

    private fun handlerAccount(account: GoogleSignInAccount?) {
        if (account != null) {
            logStr.append("\n").append("${RevealedPlatform.GOOGLE} -> success -> id=${account.id}")
            val info = AuthInfo(RevealedPlatform.GOOGLE, Constant.SUCCESS, "login Google is success")
            info.id = account.id
            // Uses the email first, then the display name, then an empty string, so name is never
            // null.
            val name = account.email ?: account.displayName ?: ""
            info.name = name
            // requestIdToken in onCreate asks for this token; the !! assertion throws if the
            // account has none.
            info.token = account.idToken!!
            setResult(info)
        } else {
            logStr.append("\n").append("${RevealedPlatform.GOOGLE} -> fail -> Google sign in is failed")
            setResult(AuthInfo(RevealedPlatform.GOOGLE, Constant.FAIL, "Google sign in is failed"))
        }
    }

    private fun setResult(authInfo: AuthInfo) {
        logStr.append("\n").append("setResult -> ${authInfo.message}")
        mdebug("谷歌1登录日志：\n $logStr")
        // authInfo.type is passed as the activity result code, and the AuthInfo itself goes in the
        // data extra.
        setResult(authInfo.type, Intent().apply {
            putExtra("data", authInfo)
            if (uuid.isNotEmpty()) {
                putExtra("uuid", uuid)
            }
        })
        finish()
    }

    private fun signIn() {
        isShowLoadingOverlay(true)
        val signInIntent: Intent = googleSignInClient.signInIntent
        startActivityForResult(signInIntent, signInRequestCode)
    }

    /**
     * Clears the cached account so the sign-in screen is shown again; signIn runs on the UI thread
     * once sign-out completes, whether or not it succeeded.
     */
    private fun signOut() {
        googleSignInClient.signOut()
            .addOnCompleteListener {
                runOnUiThread {
                    signIn()
                }
            }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        mdebug("Google Login -> onActivityResult ->")
        if (requestCode == signInRequestCode) {
            val task: Task<GoogleSignInAccount> = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleSignInResult(task)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity = this
        // Created before the Play services check because the early setResult below appends to it.
        logStr = StringBuffer()
        val isGooglePlayAvail = FirebaseSdkManager.isGooglePlayAvailable()
        // Without Play services the activity returns FAIL at once, and no client is built.
        if (!isGooglePlayAvail) {
            setResult(AuthInfo(RevealedPlatform.GOOGLE, Constant.FAIL, "The device does not have Google services"))
            return
        }

        intent.getStringExtra("uuid")?.let {
            uuid = it
        }

        logStr.append("LoginByGoogle -> onCreate -> isGooglePlayAvail = $isGooglePlayAvail")
        logStr.append(" -> this.applicationInfo.packageName -> ${this.applicationInfo.packageName}")
        // getIdentifier returns 0 when the resource does not exist; that case gives an empty
        // webClientId instead of calling getString.
        val webClientId = resources.getIdentifier("default_web_client_id", "string", this.applicationInfo.packageName)
            .takeIf { it != 0 }?.let { getString(it) } ?: ""

        logStr.append("\n").append("webClientId -> $webClientId")

        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestIdToken(webClientId)
            .build()
        googleSignInClient = GoogleSignIn.getClient(this, gso)
        // Check for existing Google Sign In account, if the user is already signed in
        // the GoogleSignInAccount will be non-null.
        val account = GoogleSignIn.getLastSignedInAccount(this)
        // An expired cached account is handled the same way as no account.
        if (account == null || account.isExpired) {
            logStr.append("\n").append("onStart account==null")
            signIn()
        } else {
            logStr.append("\n").append("onStart account!=null")
            signOut()
        }
    }
}
