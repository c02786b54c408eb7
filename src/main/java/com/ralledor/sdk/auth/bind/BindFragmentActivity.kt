/*
 * Runs the account-bind screen: bind() stores a new promise in the companion and starts this
 * activity, which either shows a platform chooser or goes straight to one platform's login. A
 * platform login activity returns an AuthInfo through launcher, handle() unpacks it, and connect()
 * hands the token to the SDK core. The shared activityPromise is settled once, with the player or
 * a failure message, and each settle first checks the promise is still pending. In chooser mode,
 * failures show a toast and leave the screen open; for a single platform they settle the promise
 * and finish.
 */
package com.ralledor.sdk.auth.bind

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import com.ralledor.core.entities.AccessTokenVerifiedCredentials
import com.ralledor.core.entities.ConnectPlatform
import com.ralledor.core.entities.GamePlayer
import com.ralledor.core.entities.Platform
import com.ralledor.core.entities.RevealedPlatform
import com.ralledor.core.logging.merror
import com.ralledor.core.logging.mdebug
import com.ralledor.core.reasons.PlayerAlreadyExistReason
import com.ralledor.core.utils.Promise
import com.ralledor.core.utils.PromiseInterface
import com.ralledor.core.utils.PromiseState
import com.ralledor.sdk.R
import com.ralledor.sdk.auth.bind.email.BindEmailFragment
import com.ralledor.sdk.auth.entity.AuthInfo
import com.ralledor.sdk.auth.login.facebook.LoginByFacebook
import com.ralledor.sdk.auth.login.google.LoginByGoogle
import com.ralledor.sdk.common.auth.PlatformManager
import com.ralledor.sdk.common.bridge.AdapterUtil
import com.ralledor.sdk.common.core.Constant
import com.ralledor.sdk.common.core.reflection.ClazzUtil
import com.ralledor.sdk.common.ui.ToastUtil
import com.ralledor.sdk.common.ui.base.BaseFragmentActivity

class BindFragmentActivity : BaseFragmentActivity() {
    /**
     * Ordinal of the ConnectPlatform this screen serves; ALL means chooser mode, where a failed or
     * cancelled login shows a toast and the user stays to pick again.
     */
    var platform: Int = ConnectPlatform.ALL.ordinal

    // The bind this screen was opened for; a later bind replaces activityPromise.
    private val openedFor = getActivityPromise()

    companion object {
        const val PLATFORM_TYPE = "platformType"

        // Shared by every instance, so a second bind() call replaces the promise a still-open
        // screen would settle through getActivityPromise().
        internal var activityPromise: Promise<GamePlayer>? = null

        // Stores the new promise before starting the activity, so the new screen's openedFor
        // captures it when the screen is constructed.
        fun bind(activity: Activity, platform: ConnectPlatform): PromiseInterface<GamePlayer> {
            activityPromise = Promise()

            val intent = Intent(activity, BindFragmentActivity::class.java)
            intent.putExtra(PLATFORM_TYPE, platform.ordinal)

            activity.startActivity(intent)

            return getActivityPromise()!!
        }

        fun getActivityPromise(): Promise<GamePlayer>? {
            return activityPromise
        }

        fun setActivityPromise(promise: Promise<GamePlayer>?) {
            activityPromise = promise
        }

    }

    /**
     * Receives the result of the platform login activities started in toConnectPage. FAIL and
     * CANCEL both reject with the cancel message, but only outside chooser mode.
     */
    private val launcher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        when (it.resultCode){
            Constant.SUCCESS -> {
                handle(it.data)
            }
            Constant.FAIL -> {
                if(ConnectPlatform.ALL.ordinal == this.platform){
                    ToastUtil.showL(getString(R.string.try_reauthorize))
                } else {
                    getActivityPromise()?.let {
                        if (it.state == PromiseState.PENDING)
                            it.reject(Throwable(getString(R.string.cancel)))
                    }
                    finish()
                }
            }
            Constant.CANCEL -> {
                if(ConnectPlatform.ALL.ordinal == this.platform){
                    ToastUtil.showL(getString(R.string.cancel))
                } else {
                    getActivityPromise()?.let {
                        if (it.state == PromiseState.PENDING)
                            it.reject(Throwable(getString(R.string.cancel)))
                    }
                    finish()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_activity)

        // Any ordinal that matches none of the branches below opens nothing and leaves the promise
        // pending.
        platform = intent.getIntExtra(PLATFORM_TYPE, ConnectPlatform.ALL.ordinal)
        // A recreated screen gets its fragments and a pending platform result back from its state.
        if (savedInstanceState != null) return

        platform.let {

            when(platform){
                ConnectPlatform.ALL.ordinal -> {
                    toBind()
                }
                ConnectPlatform.FACEBOOK.ordinal -> {
                    toConnectPage(RevealedPlatform.FACEBOOK)
                }
                ConnectPlatform.GOOGLE.ordinal -> {
                    toConnectPage(RevealedPlatform.GOOGLE)
                }
                ConnectPlatform.LINE.ordinal -> {
                    toConnectPage(RevealedPlatform.LINE)
                }
                ConnectPlatform.KAKAO.ordinal -> {
                    toConnectPage(RevealedPlatform.KAKAO)
                }
                ConnectPlatform.VK.ordinal -> {
                    toConnectPage(RevealedPlatform.VK)
                }
                ConnectPlatform.EMAIL.ordinal -> {
                    toConnectPage(RevealedPlatform.EMAIL)
                }

            }
        }
    }

    /**
     * Runs only after a platform login has produced a token.
     */
    private fun connect(platform : Platform,token: String, name: String){
        // Without an initialised core the promise is rejected but the screen is not finished, so
        // onDestroy later finds it already settled.
        if(!AdapterUtil.isSdkCoreInit){
            ToastUtil.showL(getString(R.string.connect_failed))
            getActivityPromise()?.let {
                if (it.state == PromiseState.PENDING)
                    it.reject(Throwable(getString(R.string.connect_failed)))
            }
            return
        }

        // The overlay is cleared in eventually, which runs after either the success or the failure
        // branch.
        isShowLoadingOverlay(true)

        val promise = AdapterUtil.sdkCore!!.connect(platform, AccessTokenVerifiedCredentials(token,name))
        // Both branches resolve with a fresh GamePlayer built from the connected player's id,
        // platform and token; only chooser mode also shows a success toast.
        promise.then { player ->
                if(this@BindFragmentActivity.platform == ConnectPlatform.ALL.ordinal){
                    ToastUtil.showL(getString(R.string.connect_success))
                    getActivityPromise()?.let {
                        if (it.state == PromiseState.PENDING)
                            it.resolve(GamePlayer(player.playerId, player.platform, player.playerToken))
                    }
                } else {
                    getActivityPromise()?.let {
                        if (it.state == PromiseState.PENDING)
                            it.resolve(GamePlayer(player.playerId, player.platform, player.playerToken))
                    }
                }
                finish()
            }
        promise.otherwise {
                // An existing-account failure gets its own toast and rejection message; any other
                // reason maps to the generic connect-failed message.
                val isPlayerExistReason = it is PlayerAlreadyExistReason
                if(isPlayerExistReason){
                    ToastUtil.showL(getString(R.string.reason_account_existed))
                } else {
                    ToastUtil.showL(getString(R.string.connect_failed))
                }

                getActivityPromise()?.let {
                    if (it.state == PromiseState.PENDING) {
                        if (isPlayerExistReason)
                            it.reject(Throwable(getString(R.string.reason_account_existed)))
                        else
                            it.reject(Throwable(getString(R.string.connect_failed)))
                    }
                }

                finish()
            }
        promise.eventually {
                isShowLoadingOverlay(false)
            }

    }

    /**
     * If the intent or its "data" AuthInfo is missing, nothing happens: the promise stays pending
     * and the screen stays open.
     */
    private fun handle(data : Intent?){

        data?.let {

            // API 33 and later use the typed getParcelableExtra overload; older versions use the
            // untyped call with a cast.
            var authInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                data.getParcelableExtra("data", AuthInfo::class.java)
            } else {
                data.getParcelableExtra("data") as AuthInfo?
            }

            authInfo?.let {
                mdebug("Login success by ${authInfo.name} (${authInfo.id})")
                connect(Platform.getEnumFromRevealedPlatform(authInfo.platform), authInfo.token, authInfo.name)
                return
            }
        }
    }

    /**
     * Puts the chooser on the back stack inside this activity's fragment_content container.
     */
    private fun toBind() {
        val bindFragment = BindFragment()
        val transaction = supportFragmentManager.beginTransaction()
        transaction.add(R.id.fragment_content, bindFragment)
        transaction.addToBackStack(null)
        transaction.commit()
    }

    /**
     * Email binding is handled by a fragment in this activity rather than by a separate login
     * activity.
     */
    private fun toBindEmail(){
        val bindEmailFragment = BindEmailFragment()
        val transaction = supportFragmentManager.beginTransaction()
        transaction.add(R.id.fragment_content, bindEmailFragment)
        transaction.addToBackStack(null)
        transaction.commit()
    }


    fun toBindPhone() {

    }

    /**
     * Called from onCreate for a single platform, and public so that other code can call it too.
     */
    fun toConnectPage(platform: RevealedPlatform) {
        // Platforms that PlatformManager filters out end the bind right away with a "Don't
        // support" rejection.
        if (!PlatformManager.filter(platform)){
            getActivityPromise()?.let {
                if (it.state == PromiseState.PENDING)
                    it.reject(Throwable("Don't support ${platform.name}"))
            }
            finish()
            return
        }

        mdebug("turnToConnectPage!!!!!!!!")
        when (platform) {
            RevealedPlatform.FACEBOOK -> {
                // Each login activity is launched only if its class can be found. If the check
                // fails, nothing is launched and the screen stays open with the promise pending.
                if(ClazzUtil.checkClazz("com.ralledor.sdk.auth.login.facebook.LoginByFacebook")) {
                    launcher.launch(Intent(this, LoginByFacebook::class.java))
                }
            }
            RevealedPlatform.GOOGLE -> {
                if(ClazzUtil.checkClazz("com.ralledor.sdk.auth.login.google.LoginByGoogle")) {
                    launcher.launch(Intent(this, LoginByGoogle::class.java))
                }
            }
            RevealedPlatform.LINE -> {
                // For LINE, VK and Kakao, the wrapper activity is loaded with Class.forName and
                // the third-party SDK class is checked as well, so these modules can be left out
                // of a build.
                if(ClazzUtil.checkClazz("com.ralledor.sdk.auth.login.line.LoginByLine") && ClazzUtil.checkClazz("com.linecorp.linesdk.auth.LineLoginApi")) {
                    launcher.launch(Intent(this, Class.forName("com.ralledor.sdk.auth.login.line.LoginByLine")))
                }
            }
            RevealedPlatform.VK -> {
                if(ClazzUtil.checkClazz("com.ralledor.sdk.auth.login.vk.LoginByVK") && ClazzUtil.checkClazz("com.vk.id.auth.VKIDAuthCallback")) {
                    launcher.launch(Intent(this, Class.forName("com.ralledor.sdk.auth.login.vk.LoginByVK")))
                }
            }
            RevealedPlatform.KAKAO -> {
                if(ClazzUtil.checkClazz("com.ralledor.sdk.auth.login.kakao.LoginByKakao") && ClazzUtil.checkClazz("com.kakao.sdk.user.UserApiClient")) {
                    launcher.launch(Intent(this, Class.forName("com.ralledor.sdk.auth.login.kakao.LoginByKakao")))
                }
            }
            RevealedPlatform.EMAIL -> {
                toBindEmail()
            }
            else -> {
                merror("Don't support ${platform.name}")
            }
        }
    }

    override fun onDestroy() {
        // Leaving the screen without a bind, such as back on it after the platform login was
        // left, ends the pending bind it was opened for as cancelled.
        if (isFinishing) openedFor?.let {
            if (it.state == PromiseState.PENDING)
                it.reject(Throwable(getString(R.string.cancel)))
        }
        super.onDestroy()
    }

    /**
     * Public so other code, such as this activity's fragments, can end the bind with its own
     * message; it settles the current shared promise, not openedFor.
     */
    fun unableBindPlatform(message: String){
        getActivityPromise()?.let {
            if (it.state == PromiseState.PENDING)
                it.reject(Throwable(message))
        }
        finish()
    }
}
