/*
 * Starts the SDK when the game's screen is created and, once NovaKit.initialize has resolved,
 * makes in turn the calls a game makes at its start: language, debug, sharing data, sign-in,
 * tracking, the account and service screens, role, purchase, share, ads and the Java catalogue.
 * Each step logs under TAG, and calls that answer later log their result from their own callbacks.
 * The started flag is set last in either branch, and ExampleRun polls it to know that the SDK has
 * answered.
 */
package com.ralledor.example

import android.graphics.Point
import android.os.Bundle
import android.util.Log
import com.m2.m2frame.AppActivity
import com.m2.m2frame.NOVASDKUtil
import com.ralledor.core.entities.ServerType
import com.ralledor.core.entities.ShareContent
import com.ralledor.core.globals.Language
import com.ralledor.core.payment.entities.ProductInfo
import com.ralledor.core.tracking.TrackingKit
import com.ralledor.sdk.NovaKit
import com.ralledor.sdk.NovaKitJava
import com.ralledor.sdk.converjava.NovaKitCallback

/** The host game's screen, the engine's activity extended: starts the SDK, then sets and reads what a game does at its start. */
class GameActivity : AppActivity() {
    /** True once NovaKit.initialize has answered, either way. */
    var started = false
        /**
         * Only this class writes it. ExampleRun reads it from outside while it drives the main
         * looper.
         */
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Every later NovaKit call sits inside this callback, so none of them runs before
        // initialize has resolved.
        NovaKit.initialize(application, true, Language.ENGLISH).then {
            Log.i(TAG, "NovaKit.initialize resolved")
            NovaKit.setCurrentLanguage(Language.RUSSIAN)
            Log.i(TAG, "language set: ${NovaKit.getCurrentLanguage()}")
            NovaKit.setDebug(false)
            Log.i(TAG, "debug set: false")
            val sharing = NovaKit.getSharingData()
            Log.i(TAG, "sharing data: sdkVersion=${sharing.sdkVersion} deviceId=${sharing.deviceId} " +
                "tdDistinctId=${sharing.tdDistinctId} zoneOffset=${sharing.zoneOffset}")
            Log.i(TAG, "current player: ${NovaKit.getCurrentPlayer() ?: "none signed in"}")
            // "login shown" is logged as soon as login is asked. The signed-in line comes later,
            // only when the promise resolves.
            NovaKit.login(this).then { Log.i(TAG, "signed in: ${it.playerId} by ${it.platform}") }
            Log.i(TAG, "login shown")
            NovaKit.logEvent("level_up", mapOf("level" to 2), TrackingKit.TD)
            Log.i(TAG, "event logged: level_up to ThinkingData")
            NovaKit.openAgeLimitView(this, Point(24, 24))
            Log.i(TAG, "age badge shown at (24, 24)")
            // A declined switch lands in otherwise and is logged with its message, not thrown.
            NovaKit.switchAccount().then { Log.i(TAG, "switched to ${it.playerId}") }
                .otherwise { Log.i(TAG, "switch account declined: ${it.message}") }
            Log.i(TAG, "switch account asked")
            NovaKit.showUserCenter(this)
            Log.i(TAG, "user center opened")
            NovaKit.showCustomerService()
            Log.i(TAG, "customer service opened")
            NovaKit.setRoleInfo("role-1", "Hero", "s1", "Server 1", ServerType.ALL, 1, 0, 0, true)
            NovaKit.purchase("gem_100", "example-order-1")
                .then { Log.i(TAG, "purchase: ${it.purchaseStatus}, order ${it.orderId}") }
                .otherwise { Log.i(TAG, "purchase refused: ${it.message}") }
            NovaKit.share(this, ShareContent().apply { text = "Join me in the game"; url = "https://game.example/invite" })
                .then { Log.i(TAG, "shared: ${it.platform} ${it.status}") }
                .otherwise { Log.i(TAG, "share refused: ${it.message}") }
            Log.i(TAG, "share asked")
            NovaKit.showRewardedAd("rewarded", "daily_bonus", "example-bonus-1")
                .then { Log.i(TAG, "rewarded ad watched: ${it.adParams}") }
                .otherwise { Log.i(TAG, "rewarded ad refused: ${it.message}") }
            // The Java door answers through its callback, the engine's door through ChannelUtils.
            NovaKitJava.fetchProductCatalog(listOf("gem_100"), object : NovaKitCallback<List<ProductInfo>> {
                override fun onSuccess(value: List<ProductInfo>) {
                    Log.i(TAG, "NovaKitJava catalogue: $value")
                }

                override fun onFailure(throwable: Throwable) {
                    Log.i(TAG, "NovaKitJava catalogue refused: ${throwable.message}")
                }

                // Has nothing to do, because both outcomes are already logged in onSuccess and
                // onFailure.
                override fun eventually() {}
            })
            NOVASDKUtil.getInstance().showAppOpenAd()
            Log.i(TAG, "NOVASDKUtil.showAppOpenAd asked")
            // Set only after every call above has been issued. Their own promises may still be
            // pending.
            started = true
        }.otherwise {
            Log.i(TAG, "NovaKit.initialize failed: $it")
            // A failed initialize also sets started, so ExampleRun's first wait ends here instead
            // of at its 30-second deadline.
            started = true
        }
    }

    companion object {
        /**
         * GameApplication logs under this tag too, and ExampleRun prints each message under it as
         * "[game]".
         */
        const val TAG = "ExampleGame"
    }
}
