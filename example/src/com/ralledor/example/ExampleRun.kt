package com.ralledor.example

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Looper
import com.m2.m2frame.NOVASDKUtil
import com.m2.sdk.ChannelUtils
import com.ralledor.sdk.common.bridge.AdapterUtil
import java.lang.reflect.Method
import java.net.URL
import java.time.Duration
import java.util.Properties
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.model.FrameworkMethod
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import standin.backend.BackendStandIn

/**
 * Runs the example game under Robolectric (the README's start command, `mvn -B -q -Pexample test`):
 * starts the SDK's backend stand-in at the game's serverUrl setting and the app as Android does (its
 * content providers, its install-time permissions, each activity it starts), opens GameActivity, runs the
 * main thread until NovaKit.initialize has answered, starts the engine's door (NOVASDKUtil.init), waits for
 * the consent layer and accepts it as the player would, sends the game to the background and back, and prints
 * what the game and the SDK report.
 */
@RunWith(ExampleRun.GameRunner::class)
class ExampleRun {
    /** Robolectric with the game's app as tools/example.sh packs it: the merged manifest and its resource table. */
    class GameRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
        override fun getBuildSystemApiProperties() = Properties().apply {
            GameRunner::class.java.classLoader!!.getResourceAsStream("example/test_config.properties")!!.use { load(it) }
        }

        /**
         * As Android does, the manifest's content providers start (by initOrder) before Application.onCreate:
         * Robolectric's own step for it, which it leaves off unless asked.
         */
        override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
            val environment = (sandbox as AndroidSandbox).testEnvironment
            environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.java).invoke(environment, true)
            super.beforeTest(sandbox, method, bootstrappedMethod)
        }
    }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val serverUrl = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA)
            .metaData.getString("serverUrl")!!
        val backend = BackendStandIn(URL(serverUrl).port).start()
        try {
            // Android's part: the manifest's install-time permissions, and each activity the app starts opened.
            shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
            val screens = mutableListOf<ActivityController<out Activity>>(Robolectric.buildActivity(GameActivity::class.java).setup())
            fun runUntil(done: () -> Boolean) {
                val deadline = System.currentTimeMillis() + 30_000
                while (!done() && System.currentTimeMillis() < deadline) {
                    shadowOf(Looper.getMainLooper()).idle()
                    shadowOf(app).nextStartedActivity?.let {
                        screens += Robolectric.buildActivity(Class.forName(it.component!!.className).asSubclass(Activity::class.java), it).setup()
                    }
                    Thread.sleep(20)
                }
            }
            val activity = screens[0].get() as GameActivity
            val consent = { ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing } }
            runUntil { activity.started }
            // The engine's door, as the game's engine script starts it once the game runs.
            NOVASDKUtil.getInstance().init()
            println("[example] NOVASDKUtil.init asked")
            runUntil { consent() != null && ShadowLog.getLogsForTag("NOVASDKUtil").any { it.msg == "initialize success" } }
            println("[example] application ${app.javaClass.name}, package ${app.packageName}, backend stand-in at ${backend.baseUrl}")
            // The player accepts the consent layer; the SDK's start goes on to its silent sign-in.
            consent()?.let {
                println("[example] consent layer shown: ${shadowOf(it).message}; the player accepts all")
                it.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            }
            val adjustPackages = { ShadowLog.getLogsForTag("Adjust").map { it.msg }.filter { it.startsWith("Added package") } }
            runUntil {
                ChannelUtils.answers.any { it.startsWith("onExtenInterRespone: bindAccount") } &&
                    adjustPackages().any { "(third_party_sharing)" in it } && shadowOf(app).peekNextStartedActivity() == null
            }
            // To the background (every screen stopped; ProcessLifecycleOwner tells after its delay) and back.
            println("[example] the game goes to the background")
            screens.forEach { it.pause().stop() }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            println("[example] the game comes back to the foreground")
            screens.filter { !it.get().isFinishing }.forEach { it.restart().resume() }
            shadowOf(Looper.getMainLooper()).idle()
            ShadowLog.getLogsForTag(GameActivity.TAG).forEach { println("[game] ${it.msg}") }
            adjustPackages().forEach { println("[adjust] $it") }
            println("[example] configuration loaded from the stand-in: ${AdapterUtil.remoteConfig}")
            assertTrue("NovaKit.initialize did not answer", activity.started)
        } finally {
            backend.stop()
        }
    }
}
