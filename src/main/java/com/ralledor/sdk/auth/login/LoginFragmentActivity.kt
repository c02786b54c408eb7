/*
 * Hosts the SDK login screens and turns a finished login into a Player for the caller. A static
 * entry point stores a fresh Promise and starts this activity with a show type. onCreate uses that
 * type to open the select, history or quick fragment. Fragments and buttons call back in to pick a
 * platform. Third-party platforms run in their own activities, whose AuthInfo results pass through
 * handleActivityResult into sdkCore.loginForPlatform. A successful login resolves the stored
 * promise and finishes the activity; failures show a toast and may go back, depending on the
 * launch extras.
 */
package com.ralledor.sdk.auth.login

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.RelativeLayout
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import com.ralledor.core.entities.AccessTokenVerifiedCredentials
import com.ralledor.core.entities.DeviceVerifiedCredentials
import com.ralledor.core.entities.LoginHistory
import com.ralledor.core.entities.Platform
import com.ralledor.core.entities.PlatformCredentials
import com.ralledor.core.entities.Player
import com.ralledor.core.entities.RevealedPlatform
import com.ralledor.core.logging.mdebug
import com.ralledor.core.reasons.CredentialMismatchReason
import com.ralledor.core.reasons.UserNotExistReason
import com.ralledor.core.reasons.UuidNonidenticalReason
import com.ralledor.core.reasons.VerificationCodeInvalidReason
import com.ralledor.core.utils.Promise
import com.ralledor.core.utils.PromiseInterface
import com.ralledor.sdk.R
import com.ralledor.sdk.auth.entity.AuthInfo
import com.ralledor.sdk.auth.history.HistoryFragment
import com.ralledor.sdk.auth.history.HistoryPlatformListFragment
import com.ralledor.sdk.auth.login.email.LoginEmailFragment
import com.ralledor.sdk.auth.login.facebook.LoginByFacebook
import com.ralledor.sdk.auth.login.google.LoginByGoogle
import com.ralledor.sdk.auth.login.quick.LoginQuickFragment
import com.ralledor.sdk.auth.login.select.LoginSelectFragment
import com.ralledor.sdk.common.bridge.AdapterUtil
import com.ralledor.sdk.common.core.Constant
import com.ralledor.sdk.common.core.reflection.ClazzUtil
import com.ralledor.sdk.common.core.runtime.ActivityUtil
import com.ralledor.sdk.common.ui.ToastUtil
import com.ralledor.sdk.common.ui.base.BaseFragmentActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LoginFragmentActivity : BaseFragmentActivity() {

    companion object {
        /**
         * Shared by all launches: each show call replaces it, so a caller holding an older promise
         * is not resolved by a later login. In this class it is only ever resolved, on success.
         */
        var activityPromise: Promise<Player>? = null

        /**
         * Written by showLogin and showLoginHistory, but loginFail reads the IS_BACK intent extra
         * instead of this field.
         */
        var isBack = true

        const val SHOW_HISTORY = "showHistory"
        const val SHOW_TYPE_LOGIN = "login"
        const val SHOW_TYPE = "showType"
        const val SHOW_TYPE_LOGIN_QUICK = "quickLogin"

        /**
         * The platform ordinal and isBack go into the intent so that loginFail can later decide
         * whether to leave the screen after a failed attempt.
         */
        fun showLogin(
            activity: Activity, platform: RevealedPlatform?,
            isBack: Boolean = true
        ): PromiseInterface<Player> {
            mdebug("FragmentLoginActivity startSelf $platform")
            activityPromise = Promise()
            LoginFragmentActivity.isBack = isBack
            activity.startActivity(
                Intent(activity, LoginFragmentActivity::class.java)
                    .putExtra(SHOW_TYPE, SHOW_TYPE_LOGIN)
                    .putExtra(PLATFORM_TYPE, platform?.ordinal)
                    .putExtra(IS_BACK, isBack)
            )
            return activityPromise!!
        }

        /**
         * No platform or isBack extras are added here, so loginFail finds -1 for the platform and
         * never navigates back for this launch.
         */
        fun quickLogin(activity: Activity): PromiseInterface<Player> {
            activityPromise = Promise()
            activity.startActivity(
                Intent(activity, LoginFragmentActivity::class.java).putExtra(
                    SHOW_TYPE,
                    SHOW_TYPE_LOGIN_QUICK
                )
            )
            return activityPromise!!
        }

        /**
         * Starts from AdapterUtil.currentActivity on its UI thread, so it needs no Activity
         * argument. No platform extra is set, so failures keep the history screen open.
         */
        fun showLoginHistory(isBack: Boolean = true): PromiseInterface<Player> {
            mdebug("FragmentLoginActivity startSelf -> showLoginHistory")
            activityPromise = Promise()
            LoginFragmentActivity.isBack = isBack
            val currentActivity = AdapterUtil.currentActivity
            currentActivity.runOnUiThread {
                currentActivity.startActivity(
                    Intent(
                        AdapterUtil.currentActivity,
                        LoginFragmentActivity::class.java
                    ).putExtra(SHOW_TYPE, SHOW_HISTORY)
                )
            }
            return activityPromise!!
        }

        const val PLATFORM_TYPE = "platformType"
        const val IS_BACK = "isBack"
    }

    /**
     * Each platform has its own launcher so the callback knows which Platform to log in with. The
     * callbacks are registered as fields, during construction, which the Activity Result API
     * requires to happen before the activity starts.
     */
    private val facebookLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            handleActivityResult(it, Platform.FACEBOOK)
        }
    private val googleLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            handleActivityResult(it, Platform.GOOGLE)
        }
    private val vkLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            handleActivityResult(it, Platform.VK)
        }
    private val lineLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            handleActivityResult(it, Platform.LINE)
        }
    private val kakaoLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            handleActivityResult(it, Platform.KAKAO)
        }

    private val launcher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        AdapterUtil.sdkCore?.currentPlayer?.let {
            activityPromise?.resolve(it)
        }
        finish()
    }

    /**
     * The platform activity returns the uuid it was given and, on success, a parcelable AuthInfo
     * under "data". A missing uuid becomes "". A SUCCESS result without an intent or without
     * AuthInfo does nothing: there is no login and no loginFail. FAIL, CANCEL and any other code
     * are all handled as a failure.
     */
    private fun handleActivityResult(it: ActivityResult, platform: Platform) {
        val uuid = it.data?.getStringExtra("uuid")
            ?: ""
        when (it.resultCode) {
            Constant.SUCCESS -> {
                it.data?.let { intent ->
                    val data = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        intent.getParcelableExtra("data", AuthInfo::class.java)
                    } else {
                        @Suppress("DEPRECATION") intent.getParcelableExtra<AuthInfo>("data")
                    }
                    data?.let {
                        loginByToken(
                            it.token,
                            platform, it.name, uuid
                        )
                    }
                }
            }

            Constant.FAIL -> loginFail()

            Constant.CANCEL -> loginFail()

            else -> loginFail()
        }
    }

    private fun jumpToFacebookLogin(uuid: String) {
        // If the check fails the method returns without logging, so the button appears to do
        // nothing.
        if (!ClazzUtil.checkClazz("com.ralledor.sdk.auth.login.facebook.LoginByFacebook")) return
        val intent = Intent(this, LoginByFacebook::class.java)
        intent.putExtra("uuid", uuid)
        facebookLauncher.launch(intent)
    }

    private fun jumpToGoogleLogin(uuid: String) {
        if (!ClazzUtil.checkClazz("com.ralledor.sdk.auth.login.google.LoginByGoogle")) return
        val intent = Intent(this, LoginByGoogle::class.java)
        intent.putExtra("uuid", uuid)
        googleLauncher.launch(intent)
    }

    private fun jumpToKakao(uuid: String) {
        // Both the wrapper activity and the Kakao SDK class must be present. The activity is
        // loaded by name with Class.forName, so this module does not reference it at compile time.
        // The same pattern is used for Line and VK below.
        if (!ClazzUtil.checkClazz("com.ralledor.sdk.auth.login.kakao.LoginByKakao") ||
            !ClazzUtil.checkClazz("com.kakao.sdk.user.UserApiClient")
        ) {
            mdebug("Kakao login activity or UserApiClient class not found, please check if Kakao SDK is integrated")
            return
        }
        val intent = Intent(this, Class.forName("com.ralledor.sdk.auth.login.kakao.LoginByKakao"))
        intent.putExtra("uuid", uuid)
        kakaoLauncher.launch(intent)
    }

    private fun jumpToLine(uuid: String) {
        if (!ClazzUtil.checkClazz("com.ralledor.sdk.auth.login.line.LoginByLine") || 
            !ClazzUtil.checkClazz("com.linecorp.linesdk.auth.LineLoginApi")) {
            mdebug("Line login activity or LineLoginApi class not found, please check if Line SDK is integrated")
            return
        }
        val intent = Intent(this, Class.forName("com.ralledor.sdk.auth.login.line.LoginByLine"))
        intent.putExtra("uuid", uuid)
        lineLauncher.launch(intent)
    }

    private fun jumpToVK(uuid: String) {
        if (!ClazzUtil.checkClazz("com.ralledor.sdk.auth.login.vk.LoginByVK") || 
            !ClazzUtil.checkClazz("com.vk.id.auth.VKIDAuthCallback")) {
            mdebug("VK login activity or VKIDAuthCallback class not found, please check if VK SDK is integrated")
            return
        }
        val intent = Intent(this, Class.forName("com.ralledor.sdk.auth.login.vk.LoginByVK"))
        intent.putExtra("uuid", uuid)
        vkLauncher.launch(intent)
    }

    /**
     * Guest or device login. An empty uuid comes from the guest button, and a stored uuid comes
     * from a history entry.
     */
    private fun loginByDevice(uuid: String) {
        loginHandlerResult(Platform.DEVICE, DeviceVerifiedCredentials(uuid))
    }

    private fun loginByToken(token: String?, platform: Platform, nickname: String?, uuid: String) {
        mdebug("loginByToken -> platform: $platform, nickname: $nickname, uuid: $uuid")
        loginHandlerResult(
            platform, AccessTokenVerifiedCredentials(token, nickname, uuid)
        )
    }

    /**
     * Only acts for launches made by showLogin with one of these six platforms; EMAIL, or a
     * missing extra read as -1, leaves the screen as it is. Example: showLogin(activity, GOOGLE,
     * isBack = false) puts false in IS_BACK, so a cancelled Google sign-in keeps the user on the
     * select screen. A launch with isBack = true calls onBackPressed.
     */
    private fun loginFail() {
        intent.getIntExtra(PLATFORM_TYPE, -1).also {
            if (it == RevealedPlatform.LINE.ordinal ||
                it == RevealedPlatform.VK.ordinal ||
                it == RevealedPlatform.KAKAO.ordinal ||
                it == RevealedPlatform.FACEBOOK.ordinal ||
                it == RevealedPlatform.GOOGLE.ordinal ||
                it == RevealedPlatform.DEVICE.ordinal
            ) {
                val isBack = intent.getBooleanExtra(IS_BACK, true)
                if (isBack) {
                    onBackPressed()
                }
            }
        }
    }

    /**
     * Shared by every non-code platform. Without an initialised core it fails straight away,
     * without showing the overlay. Otherwise the overlay stays up until eventually runs, after the
     * then or otherwise branch.
     */
    private fun loginHandlerResult(
        platform: Platform, platformCredentials: PlatformCredentials
    ) {
        if (!AdapterUtil.isSdkCoreInit) {
            loginFail()
            return
        }
        isShowLoadingOverlay(true)
        val promise = AdapterUtil.sdkCore!!.loginForPlatform(platform, platformCredentials)
        promise.then { result ->
            mdebug("then $result")
            ToastUtil.showL(getString(R.string.login_success))
            activityPromise?.resolve(result)
            finish()
        }
        promise.otherwise { reason ->
            mdebug("otherwise $reason")
            // The rejection branch switches to the main dispatcher before it shows toasts and may
            // call onBackPressed. Every reason ends in loginFail, and only two of them get a
            // specific message first.
            CoroutineScope(Dispatchers.Main).launch {
                when (reason) {
                    is UserNotExistReason -> {
                        ToastUtil.showL(getString(R.string.reason_account_unexist))
                        loginFail()
                    }

                    is UuidNonidenticalReason -> {
                        ToastUtil.showL(getString(R.string.login_id_nonidentical))
                        loginFail()
                    }

                    else -> {
                        loginFail()
                    }
                }
            }
        }
        promise.eventually {
            isShowLoadingOverlay(false)
        }
    }

    /**
     * Fragment changes go to R.id.fragment_content and join the back stack, so Back returns to the
     * previous login screen.
     */
    private fun toHistory() {
        mdebug("FragmentLoginActivity -> toHistory")
        val historyFragment = HistoryFragment()
        supportFragmentManager.beginTransaction().apply {
            replace(R.id.fragment_content, historyFragment)
            addToBackStack(null)
            commit()
        }
    }

    private fun toLoginEmail(email: String, uuid: String) {
        mdebug("toLoginEmail")
        supportFragmentManager.beginTransaction().apply {
            replace(R.id.fragment_content, LoginEmailFragment::class.java, Bundle().apply {
                putString("uuid", uuid)
                putString("email", email)
            })
            addToBackStack(null)
            commit()
        }
    }

    private fun toLoginSelect() {
        mdebug("toLoginSelect")
        val loginSelectFragment = LoginSelectFragment()
        supportFragmentManager.beginTransaction().apply {
            replace(R.id.fragment_content, loginSelectFragment)
            addToBackStack(null)
            commit()
        }
    }

    /**
     * Uses add rather than replace, so the quick-login fragment is stacked over whatever the
     * container already holds.
     */
    private fun toQuickLogin() {
        val loginQuickFragment = LoginQuickFragment()
        supportFragmentManager.beginTransaction().apply {
            add(R.id.fragment_content, loginQuickFragment)
            addToBackStack(null)
            commit()
        }
    }

    /**
     * Click handler for the login method buttons. When the registration agreement row is visible,
     * an unchecked box blocks every method with a toast. New logins pass an empty uuid, because no
     * earlier account is being resumed.
     */
    fun buttonOnClick(v: View) {
        val report = mutableMapOf<String, Any>()
        report["recommend_login_method"] =
            AdapterUtil.remoteConfig?.recommendLoginPlatform?.platform ?: ""
        val registerCheckboxParent = findViewById<RelativeLayout>(R.id.register_checkbox_parent)
        if (registerCheckboxParent.visibility == View.VISIBLE) {
            val registerCheckBox = findViewById<CheckBox>(R.id.register_checkbox)
            if (!registerCheckBox.isChecked) {
                ToastUtil.showL(resources.getString(R.string.detail_agree))
                return
            }
        }
        when (v.id) {
            R.id.login_style_selector_facebook -> {
                report["login_method"] = "facebook"
                jumpToFacebookLogin("")
            }

            R.id.login_style_selector_google -> {
                report["login_method"] = "google"
                jumpToGoogleLogin("")
            }

            R.id.login_style_selector_email -> {
                report["login_method"] = "email"
                toLoginEmail("", "")
            }

            R.id.login_style_selector_vk -> {
                report["login_method"] = "vk"
                jumpToVK("")
            }

            R.id.login_style_selector_line -> {
                report["login_method"] = "line"
                jumpToLine("")
            }

            R.id.login_style_selector_kakao -> {
                report["login_method"] = "kakao"
                jumpToKakao("")
            }

            R.id.login_style_selector_guest -> {
                report["login_method"] = "quick_play"
                loginByDevice("")
            }
        }
    }

    /**
     * The history footer leads to the full method list, so the user can pick an account that is
     * not in the history.
     */
    fun historyFooterItemClick() {
        mdebug("historyFooterItemClick")
        toLoginSelect()
    }

    /**
     * An entry with more than one verifiable platform opens a chooser. The list is passed as its
     * toString() text under "verifiablePlatformsJson", together with the player id. An entry with
     * one platform logs in directly with its stored platform and uuid.
     */
    fun historyItemClick(loginHistory: LoginHistory) {
        mdebug("historyItemClick")
        if (loginHistory.verifiablePlatforms.size > 1) {
            mdebug("toHistoryPlatformList")
            supportFragmentManager.beginTransaction().apply {
                replace(
                    R.id.fragment_content,
                    HistoryPlatformListFragment::class.java,
                    Bundle().apply {
                        putString("verifiablePlatformsJson", loginHistory.verifiablePlatforms.toString())
                        putString("playerId", loginHistory.playerId)
                    })
                addToBackStack(null)
                commit()
            }
        } else {
            // The nickname is passed as the email argument, which only the EMAIL branch uses, to
            // prefill the email form.
            historyItemPlatformSelected(
                loginHistory.platform, loginHistory.uuid, loginHistory.nickname
            )
        }
    }

    /**
     * Maps a stored platform to its login path and passes the stored uuid along. Platforms not
     * listed here are ignored.
     */
    fun historyItemPlatformSelected(
        platform: RevealedPlatform, uuid: String, email: String = ""
    ) {
        when (platform) {
            RevealedPlatform.DEVICE -> loginByDevice(uuid)
            RevealedPlatform.EMAIL -> toLoginEmail(email, uuid)
            RevealedPlatform.GOOGLE -> jumpToGoogleLogin(uuid)
            RevealedPlatform.FACEBOOK -> jumpToFacebookLogin(uuid)
            RevealedPlatform.VK -> jumpToVK(uuid)
            RevealedPlatform.LINE -> jumpToLine(uuid)
            RevealedPlatform.KAKAO -> jumpToKakao(uuid)
            else -> Unit
        }
    }

    /**
     * Used for the VERIFICATION_CODE platform, from outside this class. If the core is not
     * initialised it returns silently. On rejection it only shows a toast and never calls
     * loginFail, so the user stays on the form and can correct the code. Reasons not listed here
     * show nothing.
     */
    fun loginHandler(platformCredentials: PlatformCredentials) {
        if (!AdapterUtil.isSdkCoreInit) {
            return
        }
        isShowLoadingOverlay(true)
        // The keyboard is hidden so it does not cover the loading overlay or the result toast.
        ActivityUtil.hideSoftKeyboard(this)
        val promise =
            AdapterUtil.sdkCore!!.loginForPlatform(Platform.VERIFICATION_CODE, platformCredentials)
        promise.then { result ->
            mdebug(" -> loginHandlerResult then $result")
            ToastUtil.showL(getString(R.string.login_success))
            activityPromise?.resolve(result)
            finish()
        }
        promise.otherwise { reason ->
            when (reason) {
                is UserNotExistReason -> {
                    ToastUtil.showL(getString(R.string.reason_account_unexist))
                }

                is VerificationCodeInvalidReason -> {
                    ToastUtil.showL(getString(R.string.code_error))
                }

                is CredentialMismatchReason -> {
                    ToastUtil.showL(getString(R.string.Incorrect_info))
                }

                is UuidNonidenticalReason -> {
                    ToastUtil.showL(getString(R.string.login_id_nonidentical))
                }
            }
        }
        promise.eventually {
            isShowLoadingOverlay(false)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_activity)
        // The show type comes from one of the companion launch methods. A missing or unknown value
        // leaves the fragment container empty.
        val showType = intent.getStringExtra(SHOW_TYPE)
        mdebug("FragmentLoginActivity -> onCreate -> $showType")
        when (showType) {
            SHOW_TYPE_LOGIN -> {
                toLoginSelect()
            }

            SHOW_HISTORY -> {
                toHistory()
            }

            SHOW_TYPE_LOGIN_QUICK -> {
                toQuickLogin()
            }
        }
    }

}
