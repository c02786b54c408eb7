/*
 * Exercises BaseGameKit as NovaKit.initialize builds it: each test signs in, switches or links
 * players against BackendStandIn and checks what the kit stores, announces or opens. The @Before
 * step points the app at the backend and marks the consent as answered. It also clears the static
 * kit, player and history state another test may have left, then waits for initialize to fulfil
 * before taking the kit from AdapterUtil.sdkCore. The helpers settle each promise on the main
 * thread and turn a rejection into a failed assertion.
 */
package com.ralledor.core

import android.app.Activity
import android.app.Application
import android.os.Looper
import com.ralledor.core.entities.AccessTokenVerifiedCredentials
import com.ralledor.core.entities.DeviceVerifiedCredentials
import com.ralledor.core.entities.EmailCodeCredentials
import com.ralledor.core.entities.Platform
import com.ralledor.core.entities.PlatformCredentials
import com.ralledor.core.entities.Player
import com.ralledor.core.entities.RevealedPlatform
import com.ralledor.core.entities.ServerType
import com.ralledor.core.entities.VerificationCodeType
import com.ralledor.core.reasons.PlayerAlreadyExistReason
import com.ralledor.core.utils.PromiseInterface
import com.ralledor.core.utils.PromiseState
import com.ralledor.sdk.NovaKit
import com.ralledor.sdk.R
import com.ralledor.sdk.auth.login.LoginFragmentActivity
import com.ralledor.sdk.awaitOnMain
import com.ralledor.sdk.common.bridge.AdapterUtil
import com.ralledor.sdk.common.core.runtime.NovaApplication
import com.ralledor.sdk.common.entity.PackageSettings
import com.ralledor.sdk.createApp
import com.ralledor.sdk.runMainUntil
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.backend.BackendStandIn

/** The core's own paths through BaseGameKit as NovaKit.initialize creates it, over the real engine, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class BaseGameKitTest {
    private val backend = BackendStandIn().start()
    private lateinit var app: Application
    private lateinit var kit: BaseGameKit

    @Before
    fun initialize() {
        // This is set before createApp, so the configuration fetched during initialize already
        // carries silenceLoginAllowed as false.
        backend.setConfiguration("silenceLoginAllowed", JsonPrimitive(false))
        app = createApp("serverUrl" to backend.baseUrl)
        // The consent layer was answered on an earlier start.
        NovaApplication.localStorageInstance!!.set("current_device_is_show_dma_6.6", "1")
        AdapterUtil.sdkCore = null
        GlobalState.player = null
        HistoryCache.accounts = emptyArray()
        Robolectric.buildActivity(Activity::class.java).setup()
        assertEquals(PromiseState.FULFILLED, NovaKit.initialize(app, false).awaitOnMain().state)
        kit = AdapterUtil.sdkCore!!
    }

    @After
    fun stop() = backend.stop()

    /**
     * Waits for the promise on the main thread and returns its result. A rejected promise, or one
     * fulfilled with null, fails the test.
     */
    private fun <T> settled(promise: PromiseInterface<T>): T = promise.awaitOnMain().result ?: throw AssertionError("rejected")

    private fun signIn(platform: Platform, credentials: PlatformCredentials): Player = settled(kit.loginForPlatform(platform, credentials))

    @Test
    fun initAnnouncesTheFetchedConfigAndNothingWhenTheFetchFails() {
        val announced = mutableListOf<String?>()
        kit.backgroundEvents.fetchConfigFinished.then { announced += kit.remoteGameConfig?.code }
        backend.setConfiguration("code", JsonPrimitive("again"))
        settled(kit.init())
        assertEquals(listOf<String?>("again"), announced)
        backend.stop()
        // With the backend stopped, init rejects and announces nothing, so the list keeps its
        // single entry.
        assertEquals(PromiseState.REJECTED, kit.init().awaitOnMain().state)
        assertEquals(1, announced.size)
        // The toast is posted to the main looper, so the looper is run before the latest toast is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.reason_network_error), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun leavingReportsTheDaysUseTimeInTenMinuteLevels() {
        val store = GlobalState.keyValueCache
        // ol_day is today's start, so the 1500 stored seconds count as today's. That is 25
        // minutes, two whole ten-minute levels; any seconds this run adds stay well short of the
        // third at 1800, so ol_lv_max goes from 0 to 2.
        store["ol_day"] = CommonUtils.startOfDayEpoch(CommonUtils.nowSeconds().toLong()).toInt().toString()
        store["ol_seconds"] = "1500"
        store["ol_lv_max"] = "0"
        kit.onEnterBack()
        assertEquals("2", store["ol_lv_max"])
    }

    @Test
    fun loginUsesTheStoredTokenAndOpensTheLoginScreenWhenItIsRefused() {
        val guest = signIn(Platform.DEVICE, DeviceVerifiedCredentials())
        // Signing in again with the stored token keeps the player but yields a new token, and
        // opens no screen.
        val again = settled(kit.login())
        assertEquals(guest.playerId, again.playerId)
        assertNotEquals(guest.playerToken, again.playerToken)
        assertNull(shadowOf(app).nextStartedActivity)
        // A backend that never issued the stored token.
        val other = BackendStandIn().start()
        // Pointing the kit at a second server makes the stored token unknown there, so the refused
        // login must end in the login screen. The loop idles the main looper until an activity is
        // started or 20 seconds pass.
        PackageSettings.put("serverUrl", other.baseUrl)
        kit.login()
        val deadline = System.currentTimeMillis() + 20_000
        var opened = shadowOf(app).nextStartedActivity
        while (opened == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
            opened = shadowOf(app).nextStartedActivity
        }
        // The second server is stopped before the assertion, so it does not outlive a failing
        // check.
        other.stop()
        assertEquals(LoginFragmentActivity::class.java.name, opened?.component?.className)
    }

    @Test
    fun anotherPlayerSigningInSwitchesAndTheRoleStaysInHistory() {
        val guest = signIn(Platform.DEVICE, DeviceVerifiedCredentials())
        kit.setGameRole("r1", "Hero", "s1", "North", ServerType.ALL, 5, 1, 0, true)
        // Waiting for the role to reach the backend first lets the guest's history, read after the
        // switch, include it.
        runMainUntil { "s1/r1" in backend.roles(guest.playerId) } // the role goes to the backend in the background
        val switched = mutableListOf<Pair<String, String>>()
        kit.backgroundEvents.playerSwitched.then { switched += it.oldPlayer.playerId to it.newPlayer.playerId }
        settled(kit.sendVerificationCode("ann@example.com", VerificationCodeType.LOGIN))
        val ann = signIn(Platform.VERIFICATION_CODE, EmailCodeCredentials("ann@example.com", backend.issuedCode("ann@example.com")!!))
        assertEquals(RevealedPlatform.EMAIL, ann.platform)
        assertEquals(listOf(guest.playerId to ann.playerId), switched)
        // A switch to another player clears the current role.
        assertNull(kit.currentGameRole)
        val history = settled(kit.getHistoryAccounts()).single { it.playerId == guest.playerId }
        assertEquals("Hero", history.gameRoles.single().roleName)
    }

    @Test
    fun aLinkedPlatformShowsInHistoryAndOneLinkedToAnotherPlayerIsRefused() {
        // This sign-in makes the Facebook token belong to its own player, so linking that token to
        // the guest below is refused with PlayerAlreadyExistReason.
        signIn(Platform.FACEBOOK, AccessTokenVerifiedCredentials("fb-owner", "Owner"))
        val guest = signIn(Platform.DEVICE, DeviceVerifiedCredentials())
        settled(kit.getHistoryAccounts())
        var refusal: Throwable? = null
        kit.connect(Platform.FACEBOOK, AccessTokenVerifiedCredentials("fb-owner", "Owner")).otherwise { refusal = it }.awaitOnMain()
        assertTrue(refusal is PlayerAlreadyExistReason)
        settled(kit.connect(Platform.VK, AccessTokenVerifiedCredentials("vk-1", "Vk")))
        val history = settled(kit.getHistoryAccounts()).single { it.playerId == guest.playerId }
        // The refused link leaves no trace: the guest's platforms are its device and the VK
        // account, in that order.
        assertEquals(listOf(RevealedPlatform.DEVICE, RevealedPlatform.VK), history.verifiablePlatforms.map { it.platform })
    }
}
