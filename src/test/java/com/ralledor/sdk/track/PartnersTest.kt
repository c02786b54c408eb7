/*
 * Checks that data from the game and the player reaches the partner SDKs the host's settings name.
 * Before each test the backend is started with isInEU on, the device id is fixed, INTERNET is
 * granted, the log is cleared, Adjust is put offline with its lifecycle provider running, the app
 * and a host activity are created, and NovaKit.initialize must be fulfilled. Results are read from
 * three places: text printed to the redirected console, ShadowLog entries under Adjust's and
 * Facebook's tags, and dialogs. Partner SDKs work off the main thread, so waitFor() keeps
 * advancing the main looper and polling until a value appears or ten seconds pass.
 */
package com.ralledor.sdk.track

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAttribution
import com.adjust.sdk.IActivityHandler
import com.adjust.sdk.SystemLifecycleContentProvider
import com.facebook.FacebookSdk
import com.facebook.LoggingBehavior
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.play.core.integrity.StandardIntegrityManager
import com.ralledor.core.entities.IntegrityConfig
import com.ralledor.core.entities.PlayIntegrityStatus
import com.ralledor.core.utils.PromiseInterface
import com.ralledor.core.utils.PromiseState
import com.ralledor.sdk.NovaKit
import com.ralledor.sdk.R
import com.ralledor.sdk.common.bridge.AdapterUtil
import com.ralledor.sdk.common.core.time.DateUtil
import com.ralledor.sdk.createApp
import com.ralledor.sdk.dma.CmpActivity
import com.ralledor.sdk.firebase.FirebaseMessagingServiceImpl
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import standin.backend.BackendStandIn
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.time.Duration

/** The partners the SDK hands the game's and the player's data to: ThinkingData (stand-in), Adjust and Facebook, started from the host's settings. */
@RunWith(RobolectricTestRunner::class)
class PartnersTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Everything printed to standard output from setup on; the ThinkingData lines the tests look
     * for appear here.
     */
    private val printed = ByteArrayOutputStream()
    /**
     * The real console, kept so stop() can put it back.
     */
    private val out = System.out
    private lateinit var backend: BackendStandIn

    @Before
    fun initialize() {
        backend = BackendStandIn().start()
        // isInEU is on for every test; the consent test relies on the consent screen having been
        // started by initialize.
        backend.setConfiguration("isInEU", JsonPrimitive(true))
        // A fixed device id, so the SDK sees the same device on each run.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET)
        // Cleared so log checks see only this test's entries.
        ShadowLog.clear()
        // Offline, Adjust keeps its packages rather than sending them, and the tests read those
        // packages from its log.
        Adjust.switchToOfflineMode()
        // What the system does at the start from the manifest: Adjust's lifecycle provider.
        Robolectric.setupContentProvider(SystemLifecycleContentProvider::class.java)
        AdapterUtil.sdkCore = null
        createApp("gameCode" to "demo", "serverUrl" to backend.baseUrl, "tdAppId" to "td-app", "tdServerUrl" to "https://td.example", "adjustAppToken" to "abcdefghijkl", "dmaAppId" to "cmp-app", "dmaDomain" to "consent.example", "sobotAppKey" to "sobot-key")
        // Leaves a resumed activity in place during initialize.
        Robolectric.buildActivity(Activity::class.java).setup()
        // Redirected before initialize, so output printed during startup is captured too.
        System.setOut(PrintStream(printed, true))
        settled(NovaKit.initialize(app, true))
    }

    @After
    fun stop() {
        // The console is restored before the backend stops, so later output is not lost in
        // printed.
        System.setOut(out)
        backend.stop()
    }

    @Test
    fun aNewPushTokenReachesThinkingDataAndAdjust() {
        // Calls the messaging service directly, as Firebase calls it with a new token.
        FirebaseMessagingServiceImpl().onNewToken("push-1")
        assertTrue(printed.toString().contains("user set {\"fcm_token\":\"push-1\"}"))
        // Adjust sends its package off the main thread, so the log is polled for one entry holding
        // both the key and the token.
        waitFor("Adjust's push token package") { adjustLogged("push_token", "push-1") }
    }

    @Test
    fun userPropertiesReachThinkingData() {
        NovaKit.userSet(mapOf("vip" to 3))
        NovaKit.userSetOnce(mapOf("first_server" to "s1"))
        assertTrue(printed.toString().contains("user set {\"vip\":3}"))
        assertTrue(printed.toString().contains("user set once {\"first_server\":\"s1\"}"))
    }

    // Firebase takes the same answer only where Play services are, which Robolectric has not.
    @Test
    fun theConsentAnswerReachesAdjust() {
        val intent = waitFor("the consent screen") {
            // Intents started earlier than the consent screen are read and dropped until one names
            // CmpActivity.
            generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == CmpActivity::class.java.name }
        }
        Robolectric.buildActivity(CmpActivity::class.java, intent).setup()
        val layer = waitFor("the consent layer") { ShadowAlertDialog.getLatestAlertDialog() }
        // The positive button of the consent layer accepts it.
        layer.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("Adjust's third-party sharing package") {
            adjustLogged("granular_third_party_sharing_options", "{\"google_dma\":{\"eea\":\"1\",\"ad_user_data\":\"1\",\"ad_personalization\":\"1\"}}")
        }
    }

    @Test
    fun anAttributionWithoutCostReachesThinkingData() {
        val adjust = Adjust.getDefaultInstance()
        // Reflection reaches Adjust's private activity handler, whose config holds the attribution
        // listener set when the SDK started.
        val handler = adjust.javaClass.getDeclaredField("activityHandler").apply { isAccessible = true }.get(adjust) as IActivityHandler
        // An organic install: Adjust's answer carries no cost data.
        handler.adjustConfig.onAttributionChangedListener.onAttributionChanged(AdjustAttribution().apply { trackerName = "Organic"; network = "Organic" })
        assertTrue(printed.toString().contains("\"sdk_ad_network\":\"Organic\""))
    }

    @Test
    fun adRevenueReachesFacebookInItsCurrency() {
        // Debug mode with APP_EVENTS logging makes the Facebook SDK write its events to the log,
        // under the tag checked below.
        FacebookSdk.setApplicationId("1234")
        FacebookSdk.setClientToken("fb-client")
        FacebookSdk.sdkInitialize(app)
        FacebookSdk.setIsDebugEnabled(true)
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS)
        // Half a unit in euros; the event should keep that currency.
        FacebookSdkManager.logAdRevenue(0.5, "EUR")
        waitFor("Facebook's ad impression event") { ShadowLog.getLogsForTag("FacebookSDK.AppEvents").any { "\"fb_currency\":\"EUR\"" in it.msg }.takeIf { it } }
    }

    @Test
    fun chatOpensOnlyWhenTheConfigAllowsSupport() {
        NovaKit.showCustomerService()
        assertTrue(printed.toString().contains("Sobot stand-in: chat opened"))
        backend.setConfiguration("supportAllowed", JsonPrimitive(false))
        // The SDK is started again so the config with support off takes effect.
        settled(NovaKit.initialize(app, true))
        // Cleared so the earlier "chat opened" line cannot satisfy the check below.
        printed.reset()
        NovaKit.showCustomerService()
        assertFalse(printed.toString().contains("Sobot stand-in: chat opened"))
    }

    @Test
    fun theIntegrityVerdictFromTheBackendTakesItsBranch() {
        // The type codes the SDK asked Play's manager to show, in order.
        val playDialogs = mutableListOf<Int>()
        val manager = object : StandardIntegrityManager {
            // The SDK is handed a ready provider, so preparing a token fails if it is ever called.
            override fun prepareIntegrityToken(request: StandardIntegrityManager.PrepareIntegrityTokenRequest) =
                Tasks.forException<StandardIntegrityManager.StandardIntegrityTokenProvider>(IllegalStateException("prepared already"))

            override fun showDialog(request: StandardIntegrityManager.StandardIntegrityDialogRequest): Task<Int> {
                playDialogs += request.typeCode()
                return Tasks.forResult(3)
            }
        }
        val token = object : StandardIntegrityManager.StandardIntegrityToken() {
            override fun token() = "integrity-token"
            override fun showDialog(activity: Activity, typeCode: Int) = Tasks.forResult(3)
        }
        val provider = StandardIntegrityManager.StandardIntegrityTokenProvider { Tasks.forResult(token) }
        // A config built for the test, passed to every check below.
        val config = IntegrityConfig(24, true, "hash", isHandlerError = true)
        // Sets the verdict the backend will return, then runs a check; the check finishes off the
        // main thread, so each call is followed by a wait.
        val check = { verdict: PlayIntegrityStatus ->
            backend.integrityVerdict = verdict.value
            FirebaseSdkManager.checkIntegrity(manager, provider, config, "support@game.example")
        }

        // The account and device verdicts ask Play for its dialog of the matching type.
        check(PlayIntegrityStatus.ACCOUNT_UNLICENSED)
        // The list is compared whole, so this returns only once exactly one dialog, with code 1,
        // has been asked for.
        waitFor("Play's account dialog") { playDialogs.takeIf { it == listOf(1) } }
        check(PlayIntegrityStatus.DEVICE_NOT_MEETS)
        waitFor("Play's device dialog") { playDialogs.takeIf { it == listOf(1, 4) } }
        // A passed check waits the configured hours before the next one.
        assertTrue(DateUtil.isFutureTimePassed("integrity_check_next_time"))
        check(PlayIntegrityStatus.NORMAL)
        // After a passing check the next check time lies in the future.
        waitFor("the next check time") { true.takeIf { !DateUtil.isFutureTimePassed("integrity_check_next_time") } }
        // Any other verdict shows the SDK's own warning.
        check(PlayIntegrityStatus.SDK_SERVER_ERROR)
        // The SDK's warning is the latest dialog, found through its message view.
        val warning = waitFor("the integrity warning") { ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message) }
        // The warning text carries the current player's id, or nothing when no player is signed
        // in.
        assertEquals(app.getString(R.string.integrity_warning_content, NovaKit.getCurrentPlayer()?.playerId ?: ""), warning.text.toString())
        // An error verdict asks Play for no dialog of its own.
        assertEquals(listOf(1, 4), playDialogs)
    }

    /**
     * True when any Adjust log entry contains every part; false becomes null, so waitFor keeps
     * polling.
     */
    private fun adjustLogged(vararg parts: String) = ShadowLog.getLogsForTag("Adjust").any { log -> parts.all { it in log.msg } }.takeIf { it }

    private fun <T> settled(promise: PromiseInterface<T>) {
        // Waits while the promise is pending, then requires it to be fulfilled.
        waitFor("the answer") { promise.takeIf { it.state != PromiseState.PENDING } }
        assertEquals(PromiseState.FULFILLED, promise.state)
    }

    private fun <T : Any> waitFor(what: String, get: () -> T?): T {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            // Each round advances the main looper's clock by 10 ms and runs the tasks due by then;
            // the sleep below gives background threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            get()?.let { return it }
            // The deadline is real time: after ten seconds this throws with "timed out:" and the
            // description.
            check(System.currentTimeMillis() < deadline) { "timed out: $what" }
            Thread.sleep(10)
        }
    }
}
