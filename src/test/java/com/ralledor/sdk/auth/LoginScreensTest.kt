package com.ralledor.sdk.auth

import android.app.Activity
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.ralledor.core.entities.ConnectPlatform
import com.ralledor.core.entities.DeviceVerifiedCredentials
import com.ralledor.core.entities.Platform
import com.ralledor.core.entities.Player
import com.ralledor.core.entities.RevealedPlatform
import com.ralledor.core.GlobalState
import com.ralledor.core.HistoryCache
import com.ralledor.core.utils.PromiseInterface
import com.ralledor.core.utils.PromiseState
import com.ralledor.sdk.NovaKit
import com.ralledor.sdk.R
import com.ralledor.sdk.auth.bind.BindFragmentActivity
import com.ralledor.sdk.auth.login.LoginFragmentActivity
import com.ralledor.sdk.auth.login.vk.LoginByVK
import com.ralledor.sdk.common.bridge.AdapterUtil
import com.ralledor.sdk.createApp
import com.ralledor.sdk.widget.VerificationCodeView
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.backend.BackendStandIn

/** The sign-in and link screens as a game meets them: NovaKit's calls, taps on the screens, the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class LoginScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var backend: BackendStandIn
    private lateinit var game: Activity

    @Before
    fun initialize() {
        backend = BackendStandIn().start()
        backend.setConfiguration("silenceLoginAllowed", JsonPrimitive(false))
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        // A fresh process: no core, no player, nothing cached from another test.
        AdapterUtil.sdkCore = null
        GlobalState.player = null
        HistoryCache.accounts = emptyArray()
        HistoryCache.platformConnections = null
        createApp("gameCode" to "demo", "serverUrl" to backend.baseUrl)
        game = Robolectric.buildActivity(Activity::class.java).setup().get()
        val ready = NovaKit.initialize(app, true)
        waitFor("initialize") { ready.takeIf { it.state != PromiseState.PENDING } }
        assertEquals(PromiseState.FULFILLED, ready.state)
    }

    @After
    fun stop() = backend.stop()

    @Test
    fun guestTapOnThePickerSignsIn() {
        val login = NovaKit.login(game)
        val picker = picker()
        picker.findViewById<View>(R.id.login_style_selector_guest).performClick()
        val player = settled(login)
        assertEquals(RevealedPlatform.DEVICE, player.platform)
        assertEquals(player.playerId, NovaKit.getCurrentPlayer()?.playerId)
    }

    @Test
    fun emailSignInSendsACodeAndRefusesAnEmptyEmailAnEmptyCodeAndAWrongCode() {
        val login = NovaKit.login(game)
        val screen = picker()
        screen.findViewById<View>(R.id.login_style_selector_email).performClick()
        idle()
        val submit = screen.findViewById<View>(R.id.submit)
        submit.performClick()
        assertToast(R.string.toast_invalide_email)
        screen.findViewById<EditText>(R.id.input_email).setText("ann@example.com")
        submit.performClick()
        assertToast(R.string.code_empty)
        val code = screen.findViewById<VerificationCodeView>(R.id.verification_code)
        code.getChildAt(1).performClick()
        val sent = waitFor("the e-mailed code") { backend.issuedCode("ann@example.com") }
        (code.getChildAt(0) as EditText).setText(if (sent == "000000") "111111" else "000000")
        submit.performClick()
        waitFor("the wrong code's toast") { ShadowToast.getTextOfLatestToast()?.takeIf { it == app.getString(R.string.code_error) } }
        (code.getChildAt(0) as EditText).setText(sent)
        submit.performClick()
        assertEquals(RevealedPlatform.EMAIL, settled(login).platform)
    }

    @Test
    fun anotherLoginShowsTheHistoryAndSignsInFromIt() {
        val first = signInAsGuest()
        val switched = NovaKit.switchAccount()
        waitFor("the switch confirm") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.common_dialog_positive) }.performClick()
        val history = opened(LoginFragmentActivity::class.java)
        val list = history.findViewById<RecyclerView>(R.id.login_history_platforms_list)
        waitFor("the history rows") { list.findViewHolderForAdapterPosition(1) }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val player = settled(switched)
        assertEquals(first.playerId, player.playerId)
    }

    @Test
    fun aProviderActivitysResultLinksAndSignsIn() {
        val guest = signInAsGuest()
        val link = NovaKit.connectAccount(game, ConnectPlatform.VK)
        handBackVK(opened(BindFragmentActivity::class.java))
        assertEquals(guest.playerId, settled(link).playerId)

        val login = LoginFragmentActivity.showLogin(game, null)
        val screen = picker()
        screen.findViewById<View>(R.id.login_style_selector_vk).performClick()
        handBackVK(screen)
        val player = settled(login)
        assertEquals(guest.playerId, player.playerId)
        assertEquals(RevealedPlatform.VK, player.platform)
    }

    @Test
    fun connectAccountListsTheUnlinkedPlatformsAndLinksOneByEmail() {
        val player = signInAsGuest()
        val link = NovaKit.connectAccount(game, ConnectPlatform.ALL)
        val screen = opened(BindFragmentActivity::class.java)
        val buttons = waitFor("the platforms") { screen.findViewById<LinearLayout>(R.id.unconnected_content).takeIf { it.childCount > 0 } }
        // VK, email and Facebook, in descending platform order (the game allows them; Google needs Play services)
        assertEquals(3, buttons.childCount)
        buttons.getChildAt(1).findViewById<View>(R.id.bind_platform_button).performClick()
        idle()
        screen.findViewById<EditText>(R.id.input_email).setText("bob@example.com")
        val code = screen.findViewById<VerificationCodeView>(R.id.verification_code)
        code.getChildAt(1).performClick()
        (code.getChildAt(0) as EditText).setText(waitFor("the e-mailed code") { backend.issuedCode("bob@example.com") })
        screen.findViewById<View>(R.id.submit).performClick()
        assertEquals(player.playerId, settled(link).playerId)
        assertEquals("bob@example.com", GlobalState.player?.email)
    }

    private fun signInAsGuest(): Player {
        val guest = AdapterUtil.sdkCore!!.loginForPlatform(Platform.DEVICE, DeviceVerifiedCredentials())
        return waitFor("guest sign-in") { guest.result }
    }

    // The picker that NovaKit.login opened, with the agreement ticked.
    private fun picker(): LoginFragmentActivity = opened(LoginFragmentActivity::class.java).apply {
        findViewById<CheckBox>(R.id.register_checkbox).isChecked = true
    }

    // Runs the VK sign-in that [screen] started (the VK stand-in) and hands its result back to [screen].
    private fun handBackVK(screen: Activity) {
        val request = waitFor("LoginByVK started") { shadowOf(screen).nextStartedActivityForResult }
        val vk = Robolectric.buildActivity(LoginByVK::class.java, request.intent).setup().get()
        waitFor("the VK result") { vk.takeIf { it.isFinishing } }
        shadowOf(screen).receiveResult(request.intent, shadowOf(vk).resultCode, shadowOf(vk).resultIntent)
    }

    private fun <T : Activity> opened(type: Class<T>): T {
        val intent = waitFor("${type.simpleName} started") {
            generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == type.name }
        }
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    private fun <T : Any> settled(promise: PromiseInterface<T>): T =
        waitFor("the player") { promise.takeIf { it.state != PromiseState.PENDING } }.result
            ?: throw AssertionError("the promise was rejected")

    private fun assertToast(text: Int) {
        idle()
        assertEquals(app.getString(text), ShadowToast.getTextOfLatestToast())
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun <T : Any> waitFor(what: String, get: () -> T?): T {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            idle()
            get()?.let { return it }
            check(System.currentTimeMillis() < deadline) { "timed out: $what" }
            Thread.sleep(10)
        }
    }
}
