package com.ralledor.sdk

import android.app.Application
import android.os.Bundle
import android.os.Looper
import com.ralledor.core.utils.PromiseInterface
import com.ralledor.core.utils.PromiseState
import com.ralledor.sdk.common.core.runtime.NovaApplication
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The Robolectric application with [metaData] added to its manifest meta-data, started the way the host starts it. */
fun createApp(vararg metaData: Pair<String, String>): Application {
    val app = RuntimeEnvironment.getApplication()
    val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo
    info.metaData = (info.metaData ?: Bundle()).apply { metaData.forEach { (key, value) -> putString(key, value) } }
    NovaApplication.onCreate(app)
    return app
}

/** Runs the main thread (where HTTP answers arrive) until the promise settles, for up to 20 seconds. */
fun <T> PromiseInterface<T>.awaitOnMain(): PromiseInterface<T> {
    val deadline = System.currentTimeMillis() + 20_000
    while (state == PromiseState.PENDING && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    return this
}
