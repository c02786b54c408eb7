/*
 * Exercises the SDK's pages against BackendStandIn with real-name checks on and silent login off.
 * Before each test the SDK core, the current player and the account history are reset, the app is
 * created with both server URLs and the hhGameToken, and NovaKit.initialize must be fulfilled.
 * Pages are reached through the intents the application records: opened() drains them until one
 * names the wanted activity and builds it, next() takes the next one, and browsed() expects a
 * chooser and returns the page it wraps. installBrowser() is called only by tests that need links
 * to resolve, so the agreement test can first check the case with no browser.
 */
package com.ralledor.sdk.web

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import com.ralledor.core.GlobalState
import com.ralledor.core.HistoryCache
import com.ralledor.core.entities.AccessTokenVerifiedCredentials
import com.ralledor.core.entities.AgreementType
import com.ralledor.core.entities.DeviceVerifiedCredentials
import com.ralledor.core.entities.Platform
import com.ralledor.core.entities.RealNameCredentials
import com.ralledor.core.utils.PromiseInterface
import com.ralledor.core.utils.PromiseState
import com.ralledor.sdk.NovaKit
import com.ralledor.sdk.R
import com.ralledor.sdk.auth.bind.BindFragmentActivity
import com.ralledor.sdk.common.bridge.AdapterUtil
import com.ralledor.sdk.common.entity.PackageSettings
import com.ralledor.sdk.createApp
import com.ralledor.sdk.user.UserCenterActivity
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import standin.backend.BackendStandIn
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.HttpURLConnection
import java.net.URL

/** The SDK's pages against the backend stand-in: the user center and what its buttons open, WebViewActivity's bridge, the agreement and official pages, the real-name page. */
@RunWith(RobolectricTestRunner::class)
class WebPagesTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var backend: BackendStandIn
    private lateinit var game: Activity

    @Before
    fun initialize() {
        backend = BackendStandIn().start()
        // These two settings hold for every test; the real-name test relies on the check being on.
        backend.setConfiguration("silenceLoginAllowed", JsonPrimitive(false))
        backend.setConfiguration("hhgameRealNameAuthentication", JsonPrimitive(true))
        // A fixed device id, so device login sees the same device on each run.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        // The core, player and account history live in shared objects, so they are reset to keep
        // state from carrying over between tests.
        AdapterUtil.sdkCore = null
        GlobalState.player = null
        HistoryCache.accounts = emptyArray()
        createApp("gameCode" to "demo", "serverUrl" to backend.baseUrl, "hhGamesServerUrl" to backend.baseUrl, "hhGameToken" to "hh-token", "tdAppId" to "td-app", "tdServerUrl" to backend.baseUrl)
        game = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Initialize must be fulfilled before any test runs.
        settled(NovaKit.initialize(app, true))
    }

    @After
    fun stop() = backend.stop()

    // A browser and the system's chooser, so links have somewhere to go.
    private fun installBrowser() {
        val pm = shadowOf(app.packageManager)
        val browser = ComponentName("org.browser", "org.browser.Browser")
        pm.addActivityIfNotPresent(browser)
        // One https browser for ACTION_VIEW and for the chooser, so view and chooser intents both
        // resolve.
        pm.addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
        pm.addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_CHOOSER).apply { addCategory(Intent.CATEGORY_DEFAULT) })
    }

    @Test
    fun showsTheAccountItsPlatformsAndOpensTheGamesPages() {
        val kit = AdapterUtil.sdkCore!!
        installBrowser()
        // A guest login by device, then Facebook connected with a token and the display name "Fb".
        settled(kit.loginForPlatform(Platform.DEVICE, DeviceVerifiedCredentials()))
        settled(kit.connect(Platform.FACEBOOK, AccessTokenVerifiedCredentials("fb-token", "Fb")))
        NovaKit.showUserCenter(game)
        val center = opened(UserCenterActivity::class.java).get()
        // The platform rows fill in after the page starts, so this waits for the first row.
        val rows = waitFor("the platform rows") { center.findViewById<LinearLayout>(R.id.rvAccountBindings).takeIf { it.childCount > 0 } }
        assertEquals("Guest", center.findViewById<TextView>(R.id.tvAccountType).text)
        // The platforms the game allows, linked first within each: VK, email, then the linked Facebook.
        val texts = (0 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(R.id.tvInfo).text.toString() }
        // The linked Facebook row shows the name given when it was connected, not the platform's
        // name.
        assertEquals(listOf("VK", "EMAIL", "Fb"), texts)
        val facebook = rows.getChildAt(2).findViewById<TextView>(R.id.btnNext)
        assertEquals(app.getString(R.string.user_center_link_account_linked), facebook.text)
        // A platform already linked shows the linked text and cannot be tapped again.
        assertFalse(facebook.isEnabled)
        rows.getChildAt(0).findViewById<View>(R.id.btnNext).performClick()
        // VK's row is not linked, so its button opens the bind screen.
        assertEquals(BindFragmentActivity::class.java.name, next().component?.className)

        center.findViewById<View>(R.id.tvCustomerServiceEmail).performClick()
        // The support address opens as a mailto intent.
        assertEquals("mailto:support@game.example", next().dataString)
        val social = center.findViewById<LinearLayout>(R.id.rvSocialMedia)
        assertEquals(2, social.childCount)
        // The second of the two social rows opens its link in the browser through the chooser.
        social.getChildAt(1).findViewById<View>(R.id.btnNextWeb).performClick()
        assertEquals("https://game.example/discord", browsed())
        assertEquals(View.GONE, center.findViewById<View>(R.id.btnOfficeSiteBonus).visibility)
        center.findViewById<View>(R.id.btnOfficeSite).performClick()
        assertEquals("https://game.example", browsed())
        // The config opens the orders in the SDK's own page.
        center.findViewById<View>(R.id.btOrderDetails).performClick()
        val orders = next()
        assertEquals(WebViewActivity::class.java.name, orders.component?.className)
        assertEquals("https://game.example/orders", orders.getStringExtra("url"))
    }

    @Test
    fun noConnectButtonWhenTheConfigDisallowsLinkingHere() {
        backend.setConfiguration("personalCenterLinkAccountAllowed", JsonPrimitive(false))
        // The SDK is started again so the config without linking here takes effect.
        settled(NovaKit.initialize(app, true))
        settled(AdapterUtil.sdkCore!!.loginForPlatform(Platform.DEVICE, DeviceVerifiedCredentials()))
        NovaKit.showUserCenter(game)
        val center = opened(UserCenterActivity::class.java).get()
        val rows = waitFor("the platform rows") { center.findViewById<LinearLayout>(R.id.rvAccountBindings).takeIf { it.childCount > 0 } }
        // The wait above ensures at least one row, so none() cannot pass on an empty list.
        assertTrue((0 until rows.childCount).none { rows.getChildAt(it).findViewById<View>(R.id.btnNext).isEnabled })
    }

    @Test
    fun theBridgeReportsLogsOpensAndCloses() {
        // Built directly with the url extra, as the SDK starts it.
        val page = Robolectric.buildActivity(WebViewActivity::class.java, Intent(app, WebViewActivity::class.java).putExtra("url", "https://game.example/event")).setup().get()
        val web = shadowOf(page.findViewById<WebView>(R.id.webView))
        assertEquals("https://game.example/event", web.lastLoadedUrl)
        // The user agent ends with a marker plus the game code.
        assertTrue(page.findViewById<WebView>(R.id.webView).settings.userAgentString.endsWith(" nswv-android/demo"))
        // The bridge the page's script reaches under the name Android.
        val bridge = web.getJavascriptInterface("Android") as WebViewActivity.WebAppInterface
        assertTrue(bridge.getClientInfo().contains("demo"))
        val out = ByteArrayOutputStream()
        val console = System.out
        // logEvent prints the event, so the console is captured around the call and restored in
        // the finally block.
        System.setOut(PrintStream(out, true))
        try {
            bridge.logEvent("web_open", """{"from":"page"}""", 1)
        } finally {
            System.setOut(console)
        }
        assertTrue(out.toString(), out.toString().contains("""event web_open {"from":"page"}"""))
        // Installed only now, so the external link below has a browser to open in.
        installBrowser()
        // The page's own site stays in the page, with the bridge; another site opens in the browser.
        val client = web.webViewClient
        // false leaves the load to the WebView, so same-site links stay in the page with the
        // bridge; true means the SDK handled the link itself.
        assertFalse(client.shouldOverrideUrlLoading(null, link("https://game.example/next")))
        assertTrue(client.shouldOverrideUrlLoading(null, link("https://elsewhere.example/")))
        assertEquals("https://elsewhere.example/", browsed())
        bridge.openBrowser("https://game.example/shop", true)
        // Runs what openBrowser posted to the main looper before the chooser and finishing are
        // checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("https://game.example/shop", browsed())
        assertTrue(page.isFinishing)
    }

    @Test
    fun agreementAndOfficialPagesOpenAsTheConfigSays() {
        NovaKit.showAgreement(AgreementType.USER_AGREEMENT)
        // With no browser installed, the agreement shows a toast instead of opening.
        assertEquals("No browser found on your device.", ShadowToast.getTextOfLatestToast())
        installBrowser()
        NovaKit.showAgreement(AgreementType.PRIVACY_AGREEMENT)
        // The privacy page opens as a direct view intent, not through the chooser.
        assertEquals("https://game.example/privacy", next().dataString)
        // The recharge site's show type is the browser.
        NovaKit.showOfficialRecharge()
        assertEquals("https://game.example/recharge", browsed())
    }

    @Test
    fun realNameCheckOpensTheUpdatePageAndRechecksWhenItCloses() {
        val role = RealNameCredentials("s1", "North", "r1", "Hero")
        // A role with an empty server name is refused before any check starts.
        assertTrue(refusal(NovaKit.startRealNameVerification(RealNameCredentials("s1", "", "r1", "Hero"))).contains("invalid"))
        val check = NovaKit.startRealNameVerification(role)
        // A second request for the same role while the first is pending is refused.
        assertEquals("Checking real name", refusal(NovaKit.startRealNameVerification(role)))
        // Not complete at the stand-in: the update page opens with the token and no close button.
        val page = opened(HHGamesWebViewActivity::class.java)
        val web = shadowOf(page.get().findViewById<WebView>(R.id.webView))
        // Built from the role: the path joins server and role ids (s1 and r1 give s1_r1) and the
        // query repeats all four fields.
        assertEquals("${backend.baseUrl}/v2/user/profile/s1_r1/update?os=android&server_id=s1&server_name=North&character_id=r1&character_name=Hero", web.lastLoadedUrl)
        assertEquals("Bearer hh-token", web.lastAdditionalHttpHeaders["Authorization"])
        // A role that is not yet verified gets a page with no close button.
        assertEquals(View.GONE, page.get().findViewById<View>(R.id.btnClose).visibility)
        // The player completes the form, and the page's script closes it.
        (URL(web.lastLoadedUrl).openConnection() as HttpURLConnection).run { requestMethod = "POST"; doOutput = true; outputStream.write("name=Ann".toByteArray()); responseCode }
        (web.getJavascriptInterface("Android") as HHGamesWebViewActivity.WebAppInterface).closeWindow()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(page.get().isFinishing)
        // Finishing alone does not settle the check; destroying the page below does.
        assertEquals(PromiseState.PENDING, check.state)
        page.destroy()
        settled(check)
        // The re-check caches "1" under the server and role ids.
        waitFor("the re-check") { GlobalState.keyValueCache["hhGames_s1_r1"].takeIf { it == "1" } }
        // A later request for the same role is fulfilled.
        settled(NovaKit.startRealNameVerification(role))

        PackageSettings.put("hhGameToken", "")
        // With the token cleared, a role not checked before is refused.
        assertEquals("Token is empty", refusal(NovaKit.startRealNameVerification(RealNameCredentials("s2", "South", "r2", "Rook"))))
        backend.setConfiguration("hhgameRealNameAuthentication", JsonPrimitive(false))
        settled(NovaKit.initialize(app, true))
        // With real-name checks off in the config and the SDK started again, the refusal message
        // contains NONE.
        assertTrue(refusal(NovaKit.startRealNameVerification(role)).contains("NONE"))
    }

    /**
     * Consumes the next intent started anywhere in the app.
     */
    private fun next(): Intent = shadowOf(app).nextStartedActivity

    // A tap on a link to [url] in the page.
    private fun link(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    // The page a chooser was started for.
    private fun browsed(): String {
        val chooser = next()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The wrapped intent and its data must both be present; the page's URL is returned.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.dataString!!
    }

    private fun <T : Activity> opened(type: Class<T>): ActivityController<T> {
        val intent = waitFor("${type.simpleName} started") {
            // Intents started before the wanted activity are read and dropped.
            generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == type.name }
        }
        return Robolectric.buildActivity(type, intent).setup()
    }

    private fun refusal(promise: PromiseInterface<*>): String {
        // Waits for the promise to settle before reading its error, so the message is set by the
        // time it is returned.
        waitFor("the answer") { promise.takeIf { it.state != PromiseState.PENDING } }
        var message = ""
        promise.otherwise { message = it.message ?: "" }
        assertEquals(PromiseState.REJECTED, promise.state)
        return message
    }

    private fun <T> settled(promise: PromiseInterface<T>) {
        waitFor("the answer") { promise.takeIf { it.state != PromiseState.PENDING } }
        assertEquals(PromiseState.FULFILLED, promise.state)
    }

    private fun <T : Any> waitFor(what: String, get: () -> T?): T {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            // idle() runs the tasks due now without moving the clock, so delayed tasks wait; the
            // 10 ms sleep gives background threads time.
            shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it }
            // The deadline is real time: after ten seconds this throws with "timed out:" and the
            // description.
            check(System.currentTimeMillis() < deadline) { "timed out: $what" }
            Thread.sleep(10)
        }
    }
}
