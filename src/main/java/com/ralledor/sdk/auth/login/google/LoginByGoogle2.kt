/*
 * Signs in with Google through Credential Manager and returns the outcome as an AuthInfo in the
 * activity result. onCreate builds an ID token option limited to accounts that have already
 * authorized the app, with auto-select and a random nonce. It requests a credential on an IO
 * coroutine. If that throws GetCredentialException, a second request without the account filter is
 * made, and a failure there is returned as CANCEL or FAIL. A response goes to handleSignIn, which
 * turns a Google ID token credential into a SUCCESS result. onActivityResult also routes a
 * GoogleSignIn task through handleSignInResult and handlerAccount, which return results the same
 * way.
 */
package com.ralledor.sdk.auth.login.google

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.PasswordCredential
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import com.ralledor.core.entities.RevealedPlatform
import com.ralledor.core.logging.mdebug
import com.ralledor.sdk.auth.entity.AuthInfo
import com.ralledor.sdk.common.core.Constant
import com.ralledor.sdk.common.ui.base.BaseActivity
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LoginByGoogle2 : BaseActivity() {
    /**
     * Request code that links the intent started in signIn to the result checked in
     * onActivityResult.
     */
    private val signInRequestCode = 9001
    private lateinit var googleSignInClient: GoogleSignInClient
    private lateinit var credentialManager: CredentialManager

    /**
     * Set in onCreate so that the coroutine, where this is the CoroutineScope, can pass the
     * activity to getCredential.
     */
    internal lateinit var activity: LoginByGoogle2

    /**
     * Runs on the IO coroutine started in onCreate. Only a CustomCredential of the Google ID token
     * type is parsed and set as the result, and every other outcome is just logged.
     */
    fun handleSignIn(result: GetCredentialResponse) {
        val credential = result.credential
        when(credential) {
            is PublicKeyCredential -> {
            }
            is PasswordCredential -> {
            }
            is CustomCredential -> {
                // Only the Google ID token type is parsed; createFrom reads the id and token from
                // the credential's data Bundle and throws GoogleIdTokenParsingException if they
                // cannot be read.
                if (credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                    try {
                        val googleIdTokenCredential = GoogleIdTokenCredential.createFrom(credential.data)
                        val info = AuthInfo(RevealedPlatform.GOOGLE, Constant.SUCCESS, "login google is success")
                        info.id = googleIdTokenCredential.id
                        // The credential id is used as the name as well.
                        info.name = googleIdTokenCredential.id
                        info.token = googleIdTokenCredential.idToken
                        setResult(info)
                    } catch (e: GoogleIdTokenParsingException) {
                        Log.e("Google-Login", "Received an invalid google id token response", e)
                    }
                } else {
                    Log.e("Google-Login", "Unexpected type of credential")
                }
            }
            else -> {
                Log.e("Google-Login", "Unexpected type of credential")
            }
        }
    }
    /**
     * 处理登录结果
     */
    private fun handleSignInResult(task: Task<GoogleSignInAccount>) {
        mdebug("handleSignInResult")
        // Cancellation is reported as CANCEL, separate from the FAIL results below.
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
            val info = AuthInfo(RevealedPlatform.GOOGLE, Constant.SUCCESS, "login fb is success")
            info.id = account.id
            // Only the email is used for the name, with an empty string when it is null.
            info.name = account.email ?: ""
            // The !! assertion throws if the account has no ID token.
            info.token = account.idToken!!
            setResult(info)
        } else {
            setResult(AuthInfo(RevealedPlatform.GOOGLE, Constant.FAIL, "Google sign in is failed"))
        }
    }

    private fun setResult(authInfo: AuthInfo) {
        // authInfo.type becomes the activity result code, and only the AuthInfo is attached as the
        // data extra.
        setResult(authInfo.type, Intent().putExtra("data", authInfo))
        finish()
    }

    private fun signIn() {
        isShowLoadingOverlay(true)
        val signInIntent = googleSignInClient.signInIntent
        startActivityForResult(signInIntent, signInRequestCode)
    }

    private fun signOut() {
        // signIn runs on the UI thread after sign-out completes, whether or not it succeeded.
        googleSignInClient.signOut()
            .addOnCompleteListener {
                runOnUiThread {
                    signIn()
                }
            }
    }

    /**
     * 处理登录结果
     * @param requestCode 请求码
     * @param resultCode 结果码
     * @param data 返回数据
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == signInRequestCode) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleSignInResult(task)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity = this
        // One manager, created here, is shared by the first request and the fallback request.
        val manager = CredentialManager.create(this)
        // Looks up default_web_client_id by name in the app's own package; the value is the server
        // client id for both requests.
        val webClientId = getString(
            resources.getIdentifier("default_web_client_id", "string", this.applicationInfo.packageName)
        )

        mdebug("webClientId -> $webClientId")

        // First attempt: only accounts that have already authorized the app, with auto-select
        // enabled and a new random nonce on each onCreate.
        val googleIdOption: GetGoogleIdOption = GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(true)
            .setServerClientId(webClientId)
            .setAutoSelectEnabled(true)
            .setNonce(UUID.randomUUID().toString())
            .build()

        val request: GetCredentialRequest = GetCredentialRequest.Builder()
            .addCredentialOption(googleIdOption)
            .build()

        // getCredential is a suspend call, so it runs in a coroutine tied to the activity's
        // lifecycle, which cancels it when the activity is destroyed.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val result = manager.getCredential(activity, request)
                handleSignIn(result)
            } catch(e: GetCredentialException) {
                // Any GetCredentialException from the first attempt, cancellation included, leads
                // to the second attempt.
                mdebug("google login fail -> ${e.message}")
                // Retry without restricting to already authorized accounts
                val fallbackOption = GetGoogleIdOption.Builder()
                    .setFilterByAuthorizedAccounts(false)
                    .setServerClientId(webClientId)
                    .build()
                // The fallback sets no nonce and no auto-select, and it lets the user choose from
                // accounts that have not yet authorized the app.
                val fallbackRequest = GetCredentialRequest.Builder()
                    .addCredentialOption(fallbackOption)
                    .build()
                // The retry runs in its own coroutine, launched from inside the first one.
                lifecycleScope.launch(Dispatchers.IO) {
                    try {
                        val result = manager.getCredential(activity, fallbackRequest)
                        handleSignIn(result)
                    } catch(e: GetCredentialException) {
                        e.printStackTrace()
                        // Only a failure of the second attempt reaches the caller: cancellation
                        // maps to CANCEL and any other exception maps to FAIL.
                        if (e is GetCredentialCancellationException) setResult(AuthInfo(RevealedPlatform.GOOGLE, Constant.CANCEL, "User cancel"))
                        else setResult(AuthInfo(RevealedPlatform.GOOGLE, Constant.FAIL, "Google sign in is failed"))
                    }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
    }
}
