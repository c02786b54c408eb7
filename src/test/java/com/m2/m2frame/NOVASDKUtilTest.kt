/*
 * Drives the SDK from the game engine's side under Robolectric, against BackendStandIn, and checks
 * each reply the SDK hands back. HostGame is a field of each test class, so its constructor writes
 * the channel settings and device id before any test calls onCreate or onApplicationCreate. Tests
 * then start the engine's activity and call the SDK. They use until to run the main thread while
 * building each activity the SDK starts, and answer to pull one reply at a time out of the shared
 * ChannelUtils.answers list. Each test stops the backend after it.
 */
package com.m2.m2frame

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.m2.sdk.ChannelUtils
import com.ralledor.core.entities.GamePlayer
import com.ralledor.core.globals.Language
import com.ralledor.sdk.NovaKitJava
import com.ralledor.sdk.R
import com.ralledor.sdk.auth.bind.BindFragmentActivity
import com.ralledor.sdk.common.bridge.AdapterUtil
import com.ralledor.sdk.converjava.NovaKitCallback
import com.ralledor.sdk.rewardedAdQueued
import com.ralledor.sdk.share.ShareActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.backend.BackendStandIn

/**
 * A game on the engine, against the backend stand-in: its channel settings and device, the engine's
 * application and activity, and the system opening what the SDK starts.
 */
class HostGame {
    val app = RuntimeEnvironment.getApplication()
    val backend = BackendStandIn().start()
    /**
     * The activity that until last built from an intent the SDK started; it stays null until one
     * is started.
     */
    var opened: Activity? = null

    init {
        // Writes the meta-data into the package info Robolectric keeps for this app, keeping any
        // entries already there. The SDK's manifest reads then see gameCode, the backend's URL,
        // the platform and channel ids and the ad application id.
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo
        info.metaData = (info.metaData ?: Bundle()).apply {
            putString("gameCode", "example")
            putString("serverUrl", backend.baseUrl)
            putInt("PLATFORM_ID", 7)
            putInt("CHANNEL_ID", 1)
            putString("com.google.android.gms.ads.APPLICATION_ID", "ca-app-pub-0000000000000000~0000000000")
        }
        // A fixed ANDROID_ID makes the device the same on every run.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
    }

    /**
     * Carries AppActivity through create, start and resume with setup and returns the live
     * instance.
     */
    fun startActivity(): Activity = Robolectric.buildActivity(AppActivity::class.java).setup().get()

    /** Runs the main thread, opening what the SDK starts, until [done] holds. */
    fun until(done: () -> Boolean) {
        // Each pass runs the tasks queued on the main looper and builds at most one started
        // activity from its own intent, so its views exist. It then sleeps 20 ms so background
        // work such as backend calls can move on, and the loop gives up after 20 seconds.
        val deadline = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(app).nextStartedActivity?.let {
                opened = Robolectric.buildActivity(Class.forName(it.component!!.className).asSubclass(Activity::class.java), it).setup().get()
            }
            Thread.sleep(20)
        }
        // done is checked once more after the loop, so a timeout fails with the replies collected
        // so far in its message.
        assertTrue("timed out; answers: ${ChannelUtils.answers}", done())
    }

    /** The first answer that ChannelUtils is given under [prefix], taken from its list. */
    fun answer(prefix: String): String {
        until { ChannelUtils.answers.any { it.startsWith(prefix) } }
        val answer = ChannelUtils.answers.first { it.startsWith(prefix) }
        // Removing the reply it returns lets a later call with the same prefix wait for the next
        // one instead of seeing this one again. For example "onLoginRespone: {…}" comes back as
        // just the JSON.
        ChannelUtils.answers.remove(answer)
        return answer.removePrefix(prefix)
    }
}

/** The engine's door: each NOVASDKUtil call reaches its NovaKit job and answers through ChannelUtils, in one run of the game. */
@RunWith(RobolectricTestRunner::class)
@Config(application = MainAppBaseData::class)
class NOVASDKUtilTest {
    /**
     * JUnit makes a new test instance per test, so each test gets a fresh HostGame and backend.
     */
    private val game = HostGame()

    @After
    fun stop() = game.backend.stop()

    @Test
    fun engineCallsAnswerThroughChannelUtils() {
        val util = NOVASDKUtil.getInstance()
        util.onCreate(game.app)
        game.startActivity()
        util.login()
        // A login asked for before init answers result -1.
        assertEquals("{\"result\":\"-1\",\"loginType\":\"nova\"}", game.answer("onLoginRespone: "))
        util.init()
        // A new device signs in silently, as a device account.
        assertEquals("{\"novaLoginType\":\"0\"}", game.answer("onExtenInterRespone: bindAccount "))
        util.getSdkInitResult()
        assertEquals("{\"result\":\"1\"}", game.answer("onExtenInterRespone: getSdkInitResult "))

        util.login()
        val login = JSONObject(game.answer("onLoginRespone: "))
        val player = AdapterUtil.sdkCore!!.currentPlayer!!
        assertEquals(player.playerId, login.getString("uid"))
        assertEquals("0", login.getString("novaLoginType"))
        assertEquals(player.playerToken, JSONObject(login.getString("extParam")).getString("token"))
        assertEquals("0", login.getString("result"))
        assertEquals("nova", login.getString("loginType"))
        assertTrue(login.has("sdk_deviceId") && login.has("sdk_distinctID"))

        // Role fields arrive as JSON strings: roleLevel "5" becomes 5, the empty vipLevel becomes
        // 0 and coin "30" becomes 30, as the next lines check.
        util.submitRoleInfo("{\"gameAction\":\"1\",\"serverId\":\"s1\",\"serverName\":\"North\",\"roleId\":\"r1\",\"roleName\":\"Hero\",\"roleLevel\":\"5\",\"vipLevel\":\"\",\"coin\":\"30\"}")
        val role = AdapterUtil.currentGameRole!!
        assertEquals(listOf("r1", "Hero", "s1", "North"), listOf(role.roleId, role.roleName, role.serverId, role.serverName))
        assertEquals(listOf(5, 0, 30), listOf(role.level, role.vipLevel, role.coins))

        // Clearing the list drops replies left from the steps above, so they cannot be mistaken
        // for the pay reply.
        ChannelUtils.answers.clear()
        // No store here: the purchase ends unpaid, and the game's order comes back failed.
        util.pay("{\"productId\":\"gem_1\",\"extendInfo\":\"cp-1\"}")
        // The reply repeats the order's productId and extendInfo and adds payType.
        assertEquals("{\"productId\":\"gem_1\",\"extendInfo\":\"cp-1\",\"payType\":\"nova\",\"result\":\"-1\"}", game.answer("onPayRespone: "))

        game.until { rewardedAdQueued() } // the preload that the consent's answer starts
        util.showRewardedAd()
        assertEquals("true", game.answer("onExtenInterRespone: showVideo "))

        // Closing the share screen with its close button, without sharing, answers result -1.
        util.share("{\"sharePlatform\":\"1\",\"imageName\":\"\"}")
        game.until { game.opened is ShareActivity }
        game.opened!!.findViewById<View>(R.id.common_close).performClick()
        assertEquals("{\"result\":\"-1\"}", game.answer("onShareRespone: "))

        util.bindAccount("{\"type\":\"4\"}")
        // Waits for the bind screen's email field. Then the code group's second child sends a
        // code, its first child takes the code BackendStandIn issued for that address, and submit
        // binds.
        game.until { (game.opened as? BindFragmentActivity)?.findViewById<View>(R.id.input_email) != null }
        val bind = game.opened!!
        bind.findViewById<EditText>(R.id.input_email).setText("hero@example.com")
        val code = bind.findViewById<ViewGroup>(R.id.verification_code)
        code.getChildAt(1).performClick()
        game.until { game.backend.issuedCode("hero@example.com") != null }
        (code.getChildAt(0) as EditText).setText(game.backend.issuedCode("hero@example.com"))
        bind.findViewById<View>(R.id.submit).performClick()
        // The linked player is still the device account it signed in as.
        assertEquals("{\"novaLoginType\":\"0\"}", game.answer("onExtenInterRespone: bindAccount "))

        // Unreadable JSON leaves the credentials empty, which the verification refuses.
        util.startRealNameVerification("{oops")
        assertEquals("false", game.answer("onExtenInterRespone: startRealNameVerification "))
    }
}

/** The Java door: NovaKitJava's init and login answer through their callbacks. */
@RunWith(RobolectricTestRunner::class)
class NovaKitJavaTest {
    private val game = HostGame()

    @After
    fun stop() = game.backend.stop()

    /**
     * Records every callback in the order it arrives, so the test can check that the value comes
     * before eventually and that no failure appears.
     */
    private class Callback<T> : NovaKitCallback<T> {
        val calls = mutableListOf<Any?>()

        override fun onSuccess(value: T) {
            calls += value
        }

        override fun onFailure(throwable: Throwable) {
            calls += throwable
        }

        override fun eventually() {
            calls += "eventually"
        }
    }

    @Test
    fun initializeAndLoginAnswerThroughTheirCallbacks() {
        NovaKitJava.onApplicationCreate(game.app)
        val activity = game.startActivity()
        val init = Callback<Unit>()
        NovaKitJava.initialize(game.app, false, Language.ENGLISH, init)
        game.until { init.calls.size == 2 }
        assertEquals(listOf(Unit, "eventually"), init.calls)

        // Waits for the player signed in during initialization, so login can answer with that
        // player's reveal.
        game.until { AdapterUtil.sdkCore!!.currentPlayer != null }
        val login = Callback<GamePlayer>()
        NovaKitJava.login(activity, login)
        game.until { login.calls.size == 2 }
        assertEquals(listOf(AdapterUtil.sdkCore!!.currentPlayer!!.reveal, "eventually"), login.calls)
    }
}
