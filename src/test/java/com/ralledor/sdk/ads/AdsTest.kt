/*
 * Runs rewarded and app-open ads through NovaKit under Robolectric, against a backend started
 * in-process. Before each test, start writes the manifest meta-data the SDK reads (server URL,
 * AdMob application id, MAX key), starts the SDK, marks consent as answered and opens an activity.
 * It then waits for initialize and for a current player. runMain pumps the main looper until a
 * condition holds, and settled turns a promise into a Result. The first test walks the refusals
 * and one AdMob show, and the second drives RewardedAdManager directly.
 */
package com.ralledor.sdk.ads

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.util.Base64
import com.ralledor.core.GlobalState
import com.ralledor.core.entities.AdMediation
import com.ralledor.core.entities.AdParams
import com.ralledor.core.entities.AdType
import com.ralledor.core.entities.AdResult
import com.ralledor.core.entities.ServerType
import com.ralledor.core.entities.RemoteGameConfig
import com.ralledor.core.reasons.AdErrorReason
import com.ralledor.core.utils.PromiseInterface
import com.ralledor.sdk.NovaKit
import com.ralledor.sdk.ads.admob.Admob
import com.ralledor.sdk.ads.admob.RewardedAdManager
import com.ralledor.sdk.ads.max.AppLovinMax
import com.ralledor.sdk.common.bridge.AdapterUtil
import com.ralledor.sdk.common.core.runtime.NovaApplication
import com.ralledor.sdk.rewardedAdQueued
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.backend.BackendStandIn

/** Rewarded and app-open ads from NovaKit down to the mediation, with the SDK started against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AdsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Each test instance gets its own backend, because JUnit builds a new instance per test, and
     * stop shuts it down after the test.
     */
    private val backend = BackendStandIn().start()

    @Before
    fun start() {
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo
        info.metaData = Bundle().apply {
            putString("serverUrl", backend.baseUrl)
            putString("com.google.android.gms.ads.APPLICATION_ID", "ca-app-pub-0000000000000000~0000000000")
            putString("maxSdkKey", "k".repeat(86))
        }
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "ads-test-device")
        NovaKit.onApplicationCreate(app)
        // The consent layer was answered on an earlier start.
        NovaApplication.localStorageInstance!!.set("current_device_is_show_dma_6.6", "1")
        Robolectric.buildActivity(Activity::class.java).setup()
        // Waits for initialize to settle either way; its outcome is not checked.
        settled(NovaKit.initialize(app, true))
        runMain { NovaKit.getCurrentPlayer() != null }
    }

    @After
    fun stop() {
        backend.stop()
    }

    /**
     * Advances shadow time 200 ms per round, so delayed main-thread posts also run, for up to 60
     * seconds. It returns quietly on timeout and leaves the failure to the caller.
     */
    private fun runMain(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 60_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(20)
        }
    }

    /**
     * Captures success or failure so tests can assert on rejections. If the promise is still
     * pending at runMain's deadline, result!! throws.
     */
    private fun <T> settled(promise: PromiseInterface<T>): Result<T> {
        var result: Result<T>? = null
        promise.then { result = Result.success(it) }.otherwise { result = Result.failure(it) }
        runMain { result != null }
        return result!!
    }

    /**
     * The cast fails the test if the ad call succeeded or failed with anything other than
     * AdErrorReason.
     */
    private fun reasonOf(result: Result<AdResult>) = (result.exceptionOrNull() as AdErrorReason).code

    @Test
    fun rewardedAdGoesToTheWeightedMediationOnceARoleIsSetAndAppOpenWaitsItsTime() {
        AdapterUtil.sdkCore!!.engine.initAdMediation()
        runMain { rewardedAdQueued() } // the preload that init starts loads the first ad

        // With no role set, showRewardedAd refuses with NeedMoreInfo before any ad is shown.
        AdapterUtil.sdkCore!!.currentGameRole = null
        assertEquals("NeedMoreInfo", reasonOf(settled(NovaKit.showRewardedAd("rewarded", "shop", "gems"))))

        NovaKit.setRoleInfo("role-1", "Hero", "s1", "Server 1", ServerType.ALL, 3, 1, 0, true)
        val shown = settled(NovaKit.showRewardedAd("rewarded", "shop", "gems")).getOrThrow()
        assertEquals(AdMediation.ADMOB, shown.adParams.mediation)
        assertEquals("demo-admob-rewarded", shown.adParams.unitId)
        // The shown ad's customer data is Base64 of a JSON that holds the unit id and the
        // extension parameter passed to showRewardedAd (gems).
        val customData = Admob.rewardedManager.getValue("demo-admob-rewarded").eventInfo!!.customerDataStr
        assertEquals("""{"unitId":"demo-admob-rewarded","extensionParam":"gems"}""",
            String(Base64.decode(customData, Base64.NO_WRAP)))

        // The first start was just now, under the hour an app-open ad waits.
        assertEquals("LimitAccess", reasonOf(settled(NovaKit.showAppOpenAd(placement = "launch"))))

        // With AppLovin MAX weighted alone, the ad goes there; with no network MAX fails to load, so no ad is ready.
        GlobalState.remoteGameConfig = RemoteGameConfig("""{"result": {"adMediationWeighted": {"applovin_max": 1}}}""")
        // MAX is initialized directly so the new weighting can select it, and the loop waits for
        // its isInitialized flag.
        AppLovinMax.init(app, true, 1, GlobalState.thirdPartyTokensHolder.value)
        runMain { AppLovinMax.isInitialized.get() }
        assertEquals("ADNotReady", reasonOf(settled(NovaKit.showRewardedAd("rewarded", "shop", "gems"))))
    }

    @Test
    fun aSecondLoadRequestDuringALoadQueuesTheAdOnce() {
        // The manager is driven on its own, without NovaKit.
        val manager = RewardedAdManager(app, "unit-2")
        manager.ensureLoaded()
        manager.ensureLoaded() // as when an ad closes while the app asks too
        shadowOf(Looper.getMainLooper()).idle()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val rewarded = mutableListOf<Boolean>()
        // shown is 0 and then 1, so each round waits for one more reward callback than before.
        repeat(2) { shown ->
            manager.show(activity, AdParams(AdMediation.ADMOB, AdType.REWARDED, "unit-2", "shop"), "") { reward, _, _ -> rewarded += reward }
            runMain { rewarded.size > shown }
        }
        assertEquals(listOf(true, true), rewarded) // two ads, not the first one twice
    }
}
