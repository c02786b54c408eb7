package com.ralledor.sdk

import android.app.Application
import android.os.Bundle
import android.os.Looper
import com.ralledor.core.utils.PromiseInterface
import com.ralledor.core.utils.PromiseState
import com.ralledor.sdk.common.core.runtime.NovaApplication
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The Robolectric application with [metaData] added to its manifest meta-data, started the way the host starts it. */
fun createApp(vararg metaData: Pair<String, String>): Application {
    val app = RuntimeEnvironment.getApplication()
    val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo
    info.metaData = (info.metaData ?: Bundle()).apply { metaData.forEach { (key, value) -> putString(key, value) } }
    NovaApplication.onCreate(app)
    return app
}

/** Runs the main thread (where HTTP answers arrive) until [done] holds, for up to 20 seconds. */
fun runMainUntil(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (!done() && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** Runs the main thread until the promise settles, for up to 20 seconds. */
fun <T> PromiseInterface<T>.awaitOnMain(): PromiseInterface<T> = apply { runMainUntil { state != PromiseState.PENDING } }

/** Whether AdMob's rewarded ad manager has queued a loaded ad, as its log tells. */
fun rewardedAdQueued() = ShadowLog.getLogsForTag("RewardedAdManager").any { "added to queue" in it.msg }
