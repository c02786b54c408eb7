/*
 * Drives the SDK's dialogs end to end under Robolectric. Each test signs in or calls NovaKit or
 * DialogUtil, then waits for the next showing dialog and presses one of its buttons. It then
 * checks the promise's outcome, the started activities, the toasts or what the backend now
 * returns. start() rebuilds the SDK for every test: it sets local storage and the server URL,
 * clears the static core and player, and waits for NovaKit.initialize to settle. The backend and
 * the SDK answer on other threads, so each wait runs the main looper in a loop with a deadline.
 */
package com.ralledor.sdk.common.ui

import android.app.Activity
import android.app.Dialog
import android.graphics.Point
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.ralledor.core.GlobalState
import com.ralledor.core.entities.DeviceVerifiedCredentials
import com.ralledor.core.entities.Platform
import com.ralledor.core.entities.Player
import com.ralledor.core.reasons.PlayerBlockReason
import com.ralledor.core.utils.PromiseInterface
import com.ralledor.core.utils.PromiseState
import com.ralledor.sdk.NovaKit
import com.ralledor.sdk.R
import com.ralledor.sdk.auth.login.LoginFragmentActivity
import com.ralledor.sdk.common.bridge.AdapterUtil
import com.ralledor.sdk.common.core.runtime.NovaApplication
import com.ralledor.sdk.common.entity.PackageSettings
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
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
import java.time.Duration

/** The dialogs that the SDK's jobs show, through NovaKit and the core as the program joins them, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class DialogUtilTest {
    private val backend = BackendStandIn().start()
    private lateinit var activity: Activity

    @Before
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // A fixed ANDROID_ID is set before onApplicationCreate runs.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        NovaKit.onApplicationCreate(app)
        NovaApplication.localStorageInstance!!.set("current_device_is_show_dma_6.6", "2")
        PackageSettings.put("serverUrl", backend.baseUrl)
        // The configuration is set before initialize, so the core loads it when it starts.
        backend.setConfiguration("silenceLoginAllowed", JsonPrimitive(false))
        // Clearing the static core and player makes initialize build a new core, and every test
        // begins signed out.
        AdapterUtil.sdkCore = null
        GlobalState.player = null
        // The tests check this activity's started activities and read their resource strings from
        // it.
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        NovaKit.initialize(app, false).settle()
    }

    @After
    fun stop() = backend.stop()

    /**
     * Moves the main looper's clock forward 600 ms and runs every post that falls due by then.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))

    /**
     * Polls done for up to 10 s and runs the looper between checks. On timeout it returns quietly,
     * so the assertion that follows is what fails.
     */
    private fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            idle()
            Thread.sleep(10)
        }
    }

    /**
     * Waits until the promise leaves PENDING, then returns the same promise so callers can read
     * .state or .result.
     */
    private fun <T> PromiseInterface<T>.settle(): PromiseInterface<T> = apply { waitFor { state != PromiseState.PENDING } }

    /**
     * Signs in on the device platform. A repeated call finds the same player, which is why
     * isFirstLogin turns false on a second sign-in.
     */
    private fun signIn(): PromiseInterface<Player> =
        AdapterUtil.sdkCore!!.loginForPlatform(Platform.DEVICE, DeviceVerifiedCredentials()).settle()

    /** The dialog shown next after [before]. */
    private fun shown(before: Dialog? = null): AlertDialog {
        // Compares by identity with before, so a dialog from an earlier step that is still the
        // latest is not taken again; the dialog must also be showing.
        waitFor { ShadowDialog.getLatestDialog().let { it != null && it !== before && it.isShowing } }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun AlertDialog.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    @Test
    fun switchingAccountAsksFirstAndARefusalRejects() {
        signIn()
        val refused = NovaKit.switchAccount()
        val dialog = shown()
        assertEquals(activity.getString(R.string.switch_account_content), dialog.text(R.id.common_dialog_content))
        // The negative button rejects the switch, and no login activity starts.
        dialog.findViewById<View>(R.id.common_dialog_negative)!!.performClick()
        assertEquals(PromiseState.REJECTED, refused.settle().state)
        assertNull(shadowOf(activity).nextStartedActivity)

        NovaKit.switchAccount()
        // Confirming the second prompt starts LoginFragmentActivity; the start happens
        // asynchronously, hence the wait.
        shown(dialog).findViewById<View>(R.id.common_dialog_positive)!!.performClick()
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(LoginFragmentActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun deletingTheAccountAsksOnceAndOnlyOkReachesTheBackend() {
        val player = signIn().result!!
        NovaKit.deregisterAccount()
        val refused = shown()
        // The deletion prompt names the signed-in player's id.
        assertTrue(refused.text(R.id.common_dialog_content).contains(player.playerId))
        refused.findViewById<View>(R.id.common_dialog_negative)!!.performClick()
        // After a refusal the account remains, so signing in again is not a first login.
        assertFalse(signIn().result!!.isFirstLogin)

        NovaKit.deregisterAccount()
        shown(refused).findViewById<View>(R.id.common_dialog_positive)!!.performClick()
        val submitted = activity.getString(R.string.account_deletion_submitted)
        // The confirm reaches the backend before the toast appears; afterwards a fresh sign-in is
        // a first login, so the account is gone.
        waitFor { ShadowToast.getTextOfLatestToast() == submitted }
        assertTrue(signIn().result!!.isFirstLogin)
    }

    @Test
    fun theAgreementAndTheLinkNoticeOutlastBackUntilAButtonAnswers() {
        // The game's activity in an AppCompat theme, as these dialogs need.
        Robolectric.buildActivity(Activity::class.java).apply { get().setTheme(androidx.appcompat.R.style.Theme_AppCompat) }.setup()
        val agreed = DialogUtil.showConfirmAgreementDialog()
        val agreement = shown()
        // Back leaves this dialog open; only the agree button closes it, and that fulfils the
        // promise.
        agreement.onBackPressed()
        assertTrue(agreement.isShowing)
        agreement.findViewById<View>(R.id.confirm_agree)!!.performClick()
        assertEquals(PromiseState.FULFILLED, agreed.settle().state)

        val noticed = DialogUtil.showConnectNotice()
        val notice = shown(agreement)
        notice.onBackPressed()
        assertTrue(notice.isShowing)
        // continue_play closes the notice with a rejection, not a fulfilment.
        notice.findViewById<View>(R.id.continue_play)!!.performClick()
        assertEquals(PromiseState.REJECTED, noticed.settle().state)
    }

    @Test
    fun theExpiredTokenDialogShowsAgainOnceItsActivityIsGone() {
        val gone = Robolectric.buildActivity(Activity::class.java).setup()
        DialogUtil.showLogin(gone.get())
        val first = shown()
        // The first dialog's activity is destroyed, and a new showLogin on another activity brings
        // up a second dialog.
        gone.pause().stop().destroy()
        val again = DialogUtil.showLogin(activity)
        val second = shown(first)
        // The promise stays pending until a button answers; the negative one rejects it.
        assertEquals(PromiseState.PENDING, again.state)
        second.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertEquals(PromiseState.REJECTED, again.settle().state)
    }

    @Test
    fun ageBadgeOpensAtAPointAndCloses() {
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        // The badge is added as the last child of the content view, with the point as its left and
        // top margins: (30, 40) gives leftMargin 30 and topMargin 40.
        NovaKit.openAgeLimitView(activity, Point(30, 40))
        idle()
        val badge = content.getChildAt(content.childCount - 1) as ImageView
        val params = badge.layoutParams as FrameLayout.LayoutParams
        assertEquals(30 to 40, params.leftMargin to params.topMargin)
        NovaKit.closeAgeLimitView(activity)
        idle()
        // Closing the badge detaches it from the content view.
        assertNull(badge.parent)
    }

    @Test
    fun tipsStatusPicksTheDialogAndItsOutcome() {
        val id = signIn().result!!.playerId
        // A "frozen" tip fills frozen_content with its days and text, for example 3 and
        // "cheating". Its negative button rejects the sign-in.
        backend.playerTips[id] = buildJsonObject { put("status", "frozen"); put("days", 3); put("text", "cheating") }
        val frozen = AdapterUtil.sdkCore!!.loginForPlatform(Platform.DEVICE, DeviceVerifiedCredentials())
        var dialog = shown()
        assertEquals(activity.getString(R.string.frozen_content, 3, "cheating"), dialog.text(android.R.id.message))
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertEquals(PromiseState.REJECTED, frozen.settle().state)

        // A "warning" tip uses unfrozen_content instead, and the same negative button lets the
        // sign-in fulfil.
        backend.playerTips[id] = buildJsonObject { put("status", "warning"); put("days", 7); put("text", "spam") }
        val warned = AdapterUtil.sdkCore!!.loginForPlatform(Platform.DEVICE, DeviceVerifiedCredentials())
        dialog = shown(dialog)
        assertEquals(activity.getString(R.string.unfrozen_content, 7, "spam"), dialog.text(android.R.id.message))
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertEquals(PromiseState.FULFILLED, warned.settle().state)
    }

    @Test
    fun blockedSignInShowsTheBlock() {
        val id = signIn().result!!.playerId
        // Once the player id is in blockedPlayers, the next sign-in rejects with PlayerBlockReason
        // and shows the account-blocked message.
        backend.blockedPlayers += id
        var reason: Throwable? = null
        // otherwise is attached before settle, so reason is already captured when the assert runs.
        AdapterUtil.sdkCore!!.loginForPlatform(Platform.DEVICE, DeviceVerifiedCredentials()).otherwise { reason = it }.settle()
        assertTrue(reason is PlayerBlockReason)
        assertEquals(activity.getString(R.string.blocked_login_detail_account), shown().text(android.R.id.message))
    }
}
