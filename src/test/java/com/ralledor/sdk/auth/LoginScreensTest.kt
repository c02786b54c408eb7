/*
 * Drives the SDK's sign-in, account-switch and link screens under Robolectric against an
 * in-process backend, clicking views and checking the resulting players, toasts and dialogs. Each
 * test starts a new backend and clears the SDK's global core, player and history cache. It then
 * starts the app and waits for initialize to fulfil. Screens are found by draining the
 * application's started intents and building the matching activity. Every wait goes through
 * waitFor, which idles the main looper and polls its probe for up to 10 seconds, so answers from
 * backend threads get handled on the main thread.
 */
package com.ralledor.sdk.auth

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.ralledor.core.entities.ConnectPlatform
import com.ralledor.core.entities.DeviceVerifiedCredentials
import com.ralledor.core.entities.EmailCodeCredentials
import com.ralledor.core.entities.Platform
import com.ralledor.core.entities.Player
import com.ralledor.core.entities.RevealedPlatform
import com.ralledor.core.entities.VerificationCodeType
import com.ralledor.core.GlobalState
import com.ralledor.core.HistoryCache
import com.ralledor.core.utils.PromiseInterface
import com.ralledor.core.utils.PromiseState
import com.ralledor.sdk.NovaKit
import com.ralledor.sdk.R
import com.ralledor.core.entities.VerifiablePlatform
import com.ralledor.sdk.auth.bind.BindFragmentActivity
import com.ralledor.sdk.auth.history.adapter.LoginHistoryAdapter
import com.ralledor.sdk.auth.history.adapter.LoginHistoryPlatformsAdapter
import com.ralledor.sdk.auth.login.LoginFragmentActivity
import com.ralledor.sdk.auth.login.vk.LoginByVK
import com.ralledor.sdk.common.bridge.AdapterUtil
import com.ralledor.sdk.common.bridge.EngineInterfaceImpl
import com.ralledor.sdk.createApp
import com.ralledor.sdk.widget.VerificationCodeView
import java.time.Duration
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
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
    private lateinit var gameController: ActivityController<Activity>

    @Before
    fun initialize() {
        backend = BackendStandIn().start()
        // Turns off the backend's silenceLoginAllowed setting; the tests below expect
        // NovaKit.login to open the picker.
        backend.setConfiguration("silenceLoginAllowed", JsonPrimitive(false))
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        // A fresh process: no core, no player, nothing cached from another test.
        AdapterUtil.sdkCore = null
        GlobalState.player = null
        HistoryCache.accounts = emptyArray()
        HistoryCache.platformConnections = null
        // Runs after the resets above, so the application start sees none of the earlier tests'
        // state.
        createApp("gameCode" to "demo", "serverUrl" to backend.baseUrl)
        gameController = Robolectric.buildActivity(Activity::class.java).setup()
        game = gameController.get()
        val ready = NovaKit.initialize(app, true)
        // waitFor needs a non-null value, so the probe hands back the promise only once it has
        // settled.
        waitFor("initialize") { ready.takeIf { it.state != PromiseState.PENDING } }
        assertEquals(PromiseState.FULFILLED, ready.state)
    }

    @After
    fun stop() = backend.stop()

    @Test
    fun guestTapOnThePickerSignsIn() {
        val login = NovaKit.login(game)
        val picker = picker()
        // Tapping guest signs in by device, and settled then returns the player.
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
        // Submitting with no email must toast the invalid-email text, and submitting with an email
        // but no code toasts code_empty.
        submit.performClick()
        assertToast(R.string.toast_invalide_email)
        screen.findViewById<EditText>(R.id.input_email).setText("ann@example.com")
        submit.performClick()
        assertToast(R.string.code_empty)
        assertTrue(screen.checkPhone("5551234", ""))
        val code = screen.findViewById<VerificationCodeView>(R.id.verification_code)
        // The code view's child 1 asks for a code and child 0 is its input.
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
        // The guest sign-in puts one account in the history, so history(1) waits for one row plus
        // the footer.
        val first = signInAsGuest()
        val switched = NovaKit.switchAccount()
        row(history(1), 0).performClick()
        val player = settled(switched)
        assertEquals(first.playerId, player.playerId)
    }

    @Test
    fun historyListsEachSignInAndSignsInFromItWithItsTipsOnceAndARefusalKeepsTheStoredTokens() {
        signInAsGuest()
        settled(AdapterUtil.sdkCore!!.getHistoryAccounts()) // the guest alone, as the history screen lists it now
        val ann = signInByEmail("ann@example.com").playerId
        val bob = signInByEmail("bob@example.com").playerId

        // ann, warned, from her row: her e-mail on the code screen and the warning once
        backend.playerTips[ann] = buildJsonObject { put("status", "warning"); put("days", 7); put("text", "spam") }
        // The history now holds the guest, ann and bob, so it has three rows.
        val switched = NovaKit.switchAccount()
        var screen = history(3)
        val names = (0..2).map { row(screen, it).findViewById<TextView>(R.id.title).text.toString() }
        // Newest sign-in first, with the guest shown under the common_guest text.
        assertEquals(listOf("bob@example.com", "ann@example.com", app.getString(R.string.common_guest)), names)
        // A row reused for another row shows that row's own state: bob's "in use" mark goes, a platform placeholder's hiding too.
        val list = screen.findViewById<RecyclerView>(R.id.login_history_platforms_list)
        val reused = list.findViewHolderForAdapterPosition(0)!!
        (list.adapter as LoginHistoryAdapter).onBindViewHolder(reused, 1)
        assertEquals(View.GONE, reused.itemView.findViewById<View>(R.id.isUsing).visibility)
        // One item of data: binding position 1 first (past the data) and then position 0 must
        // leave the row visible again.
        val platforms = LoginHistoryPlatformsAdapter().apply { setData(listOf(VerifiablePlatform().apply { platform = RevealedPlatform.EMAIL })) }
        val platformRow = platforms.onCreateViewHolder(list, 0)
        platforms.onBindViewHolder(platformRow, 1)
        platforms.onBindViewHolder(platformRow, 0)
        assertEquals(View.VISIBLE, platformRow.itemView.visibility)
        row(screen, 1).performClick()
        idle()
        // Tapping ann's row opens the code screen with her address filled in and not editable.
        assertEquals("ann@example.com" to false, screen.findViewById<EditText>(R.id.input_email).run { text.toString() to isEnabled })
        submitCode(screen, "ann@example.com")
        // ann's warning tips show as an alert after her sign-in, and its negative button dismisses
        // it.
        val warning = waitFor("the warning") { showing() }
        warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // Stops as soon as the switch settles or another warning appears, so the assertion below
        // can tell the two apart.
        waitFor("the switch or a second warning") { true.takeIf { switched.state != PromiseState.PENDING || showing(warning) != null } }
        assertNull("a second warning", showing(warning))
        assertEquals(ann, settled(switched).playerId)

        // bob, frozen, refused from his row: ann stays current with her stored tokens
        backend.playerTips[bob] = buildJsonObject { put("status", "frozen"); put("days", 3); put("text", "cheating") }
        // Saved before bob's attempt, so it can be compared once he is refused.
        val stored = GlobalState.keyValueCache.get("token_data")
        NovaKit.switchAccount()
        screen = history(3)
        row(screen, 1).performClick()
        idle()
        submitCode(screen, "bob@example.com")
        // Dismissing bob's frozen dialog refuses his sign-in.
        waitFor("the frozen dialog") { showing() }.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(ann, GlobalState.player?.playerId)
        assertEquals(stored, GlobalState.keyValueCache.get("token_data"))
    }

    @Test
    fun aProviderActivitysResultLinksAndSignsIn() {
        val guest = signInAsGuest()
        // A link refused at once (Google needs Play services) whose screen is destroyed only after the next link started
        val byGoogle = NovaKit.connectAccount(game, ConnectPlatform.GOOGLE)
        val google = controller(BindFragmentActivity::class.java)
        assertEquals(PromiseState.REJECTED, byGoogle.state)
        val link = NovaKit.connectAccount(game, ConnectPlatform.VK)
        val linkScreen = opened(BindFragmentActivity::class.java)
        // Destroying the Google screen after the VK link has started must not end the VK link.
        google.pause().stop().destroy()
        handBackVK(linkScreen)
        assertEquals(guest.playerId, settled(link).playerId)

        // The login screen opened directly, without NovaKit.login.
        val login = LoginFragmentActivity.showLogin(game, null)
        val screen = picker()
        screen.findViewById<View>(R.id.login_style_selector_vk).performClick()
        handBackVK(screen)
        val player = settled(login)
        assertEquals(guest.playerId, player.playerId)
        assertEquals(RevealedPlatform.VK, player.platform)
    }

    @Test
    fun theLinkScreenKeepsOneFormWhenRecreatedAndLeavingItUnlinkedRejects() {
        signInAsGuest()
        NovaKit.connectAccount(game, ConnectPlatform.EMAIL)
        val email = controller(BindFragmentActivity::class.java)
        // Recreating the activity must not add a second form fragment.
        email.recreate()
        assertEquals(1, email.get().supportFragmentManager.fragments.size)

        // The player leaves VK's screen, then the empty link screen behind it.
        val byVK = NovaKit.connectAccount(game, ConnectPlatform.VK)
        val vk = controller(BindFragmentActivity::class.java)
        val request = waitFor("LoginByVK started") { shadowOf(vk.get()).nextStartedActivityForResult }
        // LoginByVK's request is answered with RESULT_CANCELED, then back leaves the link screen;
        // with nothing linked, byVK rejects.
        shadowOf(vk.get()).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        vk.get().onBackPressedDispatcher.onBackPressed()
        vk.pause().stop().destroy()
        assertEquals(PromiseState.REJECTED, byVK.state)
    }

    @Test
    fun theQuickLoginViewOpensTheLoginScreen() {
        // The quick view opens LoginFragmentActivity with the quick show type and stays pending,
        // because nothing signs in here.
        val quick = EngineInterfaceImpl().showQuickLoginView()
        assertEquals(LoginFragmentActivity.SHOW_TYPE_LOGIN_QUICK, opened(LoginFragmentActivity::class.java).intent.getStringExtra(LoginFragmentActivity.SHOW_TYPE))
        assertEquals(PromiseState.PENDING, quick.state)
    }

    @Test
    fun connectAccountListsTheUnlinkedPlatformsAndLinksOneByEmail() {
        val player = signInAsGuest()
        val link = NovaKit.connectAccount(game, ConnectPlatform.ALL)
        val screen = opened(BindFragmentActivity::class.java)
        val buttons = waitFor("the platforms") { screen.findViewById<LinearLayout>(R.id.unconnected_content).takeIf { it.childCount > 0 } }
        // VK, email and Facebook, in descending platform order (the game allows them; Google needs Play services)
        assertEquals(3, buttons.childCount)
        // Child 1 is the email button in the order given above.
        buttons.getChildAt(1).findViewById<View>(R.id.bind_platform_button).performClick()
        idle()
        screen.findViewById<EditText>(R.id.input_email).setText("bob@example.com")
        submitCode(screen, "bob@example.com")
        assertEquals(player.playerId, settled(link).playerId)
        // The link adds the email to the current player while the id stays the guest's.
        assertEquals("bob@example.com", GlobalState.player?.email)
    }

    // NovaKit.switchAccount's confirm answered, then its history screen once it lists [accounts] accounts (and its footer).
    private fun history(accounts: Int): LoginFragmentActivity {
        // The game in front again, as after a closed screen (the confirm, posted to the main thread, shows on it)
        gameController.pause().resume()
        // The positive button of the confirm accepts the switch.
        waitFor("the switch confirm") { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<View>(R.id.common_dialog_positive) }.performClick()
        val screen = opened(LoginFragmentActivity::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.login_history_platforms_list)
        // itemCount includes the footer, hence accounts + 1.
        waitFor("$accounts accounts in the history") { screen.takeIf { list.adapter?.itemCount == accounts + 1 } }
        return screen
    }

    // The history's row at [position] (the footer after the accounts), once shown.
    private fun row(screen: Activity, position: Int): View = waitFor("the history's row $position") {
        // Null until the RecyclerView has laid out that position, so waitFor keeps retrying.
        screen.findViewById<RecyclerView>(R.id.login_history_platforms_list)?.findViewHolderForAdapterPosition(position)?.itemView
    }

    // The alert showing (a player's tips, which show 200 ms after the sign-in), other than [answered].
    private fun showing(answered: Dialog? = null): AlertDialog? {
        // Advancing shadow time by 200 ms lets the delayed tips dialog show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        // The newest showing alert other than answered, so a dismissed warning is not counted
        // again.
        return ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull { it.isShowing && it !== answered }
    }

    // Asks the stand-in for [email]'s code on the code screen and submits it.
    private fun submitCode(screen: Activity, email: String) {
        val code = screen.findViewById<VerificationCodeView>(R.id.verification_code)
        code.getChildAt(1).performClick()
        (code.getChildAt(0) as EditText).setText(waitFor("the e-mailed code") { backend.issuedCode(email) })
        screen.findViewById<View>(R.id.submit).performClick()
    }

    private fun signInByEmail(email: String): Player {
        // Signs in by email through the core directly, without going through any screen.
        AdapterUtil.sdkCore!!.sendVerificationCode(email, VerificationCodeType.LOGIN)
        val code = waitFor("the e-mailed code") { backend.issuedCode(email) }
        return settled(AdapterUtil.sdkCore!!.loginForPlatform(Platform.VERIFICATION_CODE, EmailCodeCredentials(email, code)))
    }

    private fun signInAsGuest(): Player {
        val guest = AdapterUtil.sdkCore!!.loginForPlatform(Platform.DEVICE, DeviceVerifiedCredentials())
        // Returns once the promise has a result; a rejection leaves result null and ends in a
        // timeout.
        return waitFor("guest sign-in") { guest.result }
    }

    // The picker that NovaKit.login opened, with the agreement ticked.
    private fun picker(): LoginFragmentActivity = opened(LoginFragmentActivity::class.java).apply {
        findViewById<CheckBox>(R.id.register_checkbox).isChecked = true
    }

    // Runs the VK sign-in that [screen] started (the VK stand-in) and hands its result back to [screen].
    private fun handBackVK(screen: Activity) {
        val request = waitFor("LoginByVK started") { shadowOf(screen).nextStartedActivityForResult }
        // Builds the requested LoginByVK from the request intent and waits for it to finish, then
        // delivers its result code and intent to screen.
        val vk = Robolectric.buildActivity(LoginByVK::class.java, request.intent).setup().get()
        waitFor("the VK result") { vk.takeIf { it.isFinishing } }
        shadowOf(screen).receiveResult(request.intent, shadowOf(vk).resultCode, shadowOf(vk).resultIntent)
    }

    private fun <T : Activity> opened(type: Class<T>): T = controller(type).get()

    private fun <T : Activity> controller(type: Class<T>): ActivityController<T> {
        val intent = waitFor("${type.simpleName} started") {
            // Drains started intents until one names type, dropping the intents before it, so each
            // intent is consumed once.
            generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == type.name }
        }
        // setup takes the activity through create, start and resume.
        return Robolectric.buildActivity(type, intent).setup()
    }

    /**
     * Returns the fulfilled value and throws AssertionError on rejection; the timeout message says
     * "the player" for every promise.
     */
    private fun <T : Any> settled(promise: PromiseInterface<T>): T =
        waitFor("the player") { promise.takeIf { it.state != PromiseState.PENDING } }.result
            ?: throw AssertionError("the promise was rejected")

    private fun assertToast(text: Int) {
        idle()
        assertEquals(app.getString(text), ShadowToast.getTextOfLatestToast())
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Idles the main looper and calls get every 10 ms. The first non-null value ends the wait, and
     * after 10 seconds check throws IllegalStateException naming what.
     */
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
