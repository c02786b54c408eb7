package com.ralledor.example

import android.content.pm.PackageManager
import android.os.Looper
import com.ralledor.sdk.common.bridge.AdapterUtil
import java.net.URL
import java.util.Properties
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import standin.backend.BackendStandIn

/**
 * Runs the example game under Robolectric (the README's start command, `mvn -B -q -Pexample test`):
 * starts the SDK's backend stand-in at the game's serverUrl setting, opens GameActivity, runs the
 * main thread until NovaKit.initialize has answered, and prints what the game and the SDK report.
 */
@RunWith(ExampleRun.GameRunner::class)
class ExampleRun {
    /** Robolectric with the game's app as tools/example.sh packs it: the merged manifest and its resource table. */
    class GameRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
        override fun getBuildSystemApiProperties() = Properties().apply {
            GameRunner::class.java.classLoader!!.getResourceAsStream("example/test_config.properties")!!.use { load(it) }
        }
    }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val serverUrl = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA)
            .metaData.getString("serverUrl")!!
        val backend = BackendStandIn(URL(serverUrl).port).start()
        try {
            val activity = Robolectric.buildActivity(GameActivity::class.java).setup().get()
            val deadline = System.currentTimeMillis() + 30_000
            while (!activity.started && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            println("[example] application ${app.javaClass.name}, package ${app.packageName}, backend stand-in at ${backend.baseUrl}")
            ShadowLog.getLogsForTag(GameActivity.TAG).forEach { println("[game] ${it.msg}") }
            println("[example] configuration loaded from the stand-in: ${AdapterUtil.remoteConfig}")
            assertTrue("NovaKit.initialize did not answer", activity.started)
        } finally {
            backend.stop()
        }
    }
}
