/*
 * Checks NovaKit.share against the game configuration served by BackendStandIn. allow() writes the
 * four share flags, starts the SDK again with them and records every shareFinished event in
 * finished. Each share call starts ShareActivity, which open() builds from the next started
 * intent; what it does then depends on the flags: refuse with none, send straight to the single
 * allowed platform, or show a picker when several are allowed. refusal() and value() wait for a
 * promise on the main thread and return its message or value, failing if it settled the other way.
 * The finished list is compared whole, so every share in a test must report exactly once.
 */
package com.ralledor.sdk.share

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ProviderInfo
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import androidx.core.content.FileProvider
import com.facebook.FacebookActivity
import com.facebook.FacebookSdk
import com.facebook.internal.NativeProtocol
import com.ralledor.core.entities.ShareContent
import com.ralledor.core.entities.ShareResult
import com.ralledor.core.entities.ShareStatus
import com.ralledor.core.entities.SocialPlatform
import com.ralledor.core.utils.PromiseInterface
import com.ralledor.core.utils.PromiseState
import com.ralledor.sdk.NovaKit
import com.ralledor.sdk.R
import com.ralledor.sdk.auth.login.vk.LoginByVK
import com.ralledor.sdk.awaitOnMain
import com.ralledor.sdk.common.bridge.AdapterUtil
import com.ralledor.sdk.createApp
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.backend.BackendStandIn

/** Sharing as the game's config (the backend stand-in's share flags) allows it: refused, direct, or through the picker. */
@RunWith(RobolectricTestRunner::class)
class ShareTest {
    /**
     * Started when the instance is built; JUnit builds a new instance for each test, so each test
     * gets its own backend, stopped in stop().
     */
    private val backend = BackendStandIn().start()
    /**
     * Both server URLs point at this test's backend; the pairs are the host app's settings.
     */
    private val app = createApp("gameCode" to "demo", "serverUrl" to backend.baseUrl, "tdAppId" to "td-app", "tdServerUrl" to backend.baseUrl,
        "com.facebook.sdk.ApplicationId" to "1234", "com.facebook.sdk.ClientToken" to "fb-client")
    private val game = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Each finished share as (platform, success), in the order the events arrive.
     */
    private val finished = mutableListOf<Pair<SocialPlatform, Boolean>>()
    /**
     * Tests change imagePath and url on this object before sharing it.
     */
    private val content = ShareContent().apply { text = "Join me" }

    @After
    fun stop() = backend.stop()

    // The config's share flags (the stand-in's own allow Facebook, VK, WhatsApp and Messenger), then the SDK started with them.
    private fun allow(vararg flags: String) {
        // Every flag is written, so a flag left out is false rather than the backend's own value.
        listOf("isShareToFacebook", "vkShareButtonAllowed", "whatsappShareButtonAllowed", "messengerShareButtonAllowed")
            .forEach { backend.setConfiguration(it, JsonPrimitive(it in flags)) }
        AdapterUtil.sdkCore = null
        // Sharing needs a started SDK, so a rejected or pending initialize stops the test here.
        assertEquals(PromiseState.FULFILLED, NovaKit.initialize(app, true).awaitOnMain().state)
        // backgroundEvents must be non-null after initialize; the listener is added on each
        // allow() call.
        AdapterUtil.backgroundEvents!!.shareFinished.then { finished += it.platform to it.isSuccess }
    }

    @Test
    fun refusedWithNoPlatformOrAnEmptyArray() {
        allow()
        val out = ByteArrayOutputStream()
        val console = System.out
        // The SDK prints its event log to standard output, so it is captured while the share runs
        // and the screen opens; the finally block restores the console even if open() fails.
        System.setOut(PrintStream(out, true))
        val share = try { NovaKit.share(game, content).also { open() } } finally { System.setOut(console) }
        assertEquals("no available social platform", refusal(share))
        // A refused share still reports one finished event, as UNKNOWN and unsuccessful.
        assertEquals(listOf(SocialPlatform.UNKNOWN to false), finished)
        assertTrue(out.toString(), Regex("event sdkShare .*no available social platform").containsMatchIn(out.toString()))
        @Suppress("DEPRECATION")
        assertEquals("shareContents cannot be empty", refusal(NovaKit.share(game, emptyArray())))
    }

    @Test
    fun theOnePlatformGetsTheTextLinkAndImageDirectly() {
        allow("whatsappShareButtonAllowed")
        // The host's FileProvider ("<package>.provider", here over the browser library's paths) and the game's image.
        shadowOf(app.packageManager).addOrUpdateProvider(ProviderInfo().apply {
            authority = "${app.packageName}.provider"; name = FileProvider::class.java.name; packageName = app.packageName
            metaData = Bundle().apply { putInt("android.support.FILE_PROVIDER_PATHS", androidx.browser.R.xml.image_share_filepaths) }
        })
        // One byte under filesDir/image_provider, with the folder made first.
        val image = File(app.filesDir, "image_provider/shot.png").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(1)) }
        content.imagePath = Uri.fromFile(image).toString()
        val whatsapp = ComponentName("com.whatsapp", "com.whatsapp.Share")
        shadowOf(app.packageManager).addActivityIfNotPresent(whatsapp)
        shadowOf(app.packageManager).addIntentFilterForActivity(whatsapp, IntentFilter(Intent.ACTION_SEND).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataType("image/*") })

        val share = NovaKit.share(game, content)
        // ShareActivity must be built before it starts the platform's intent, which is then read
        // from its shadow.
        val sent = shadowOf(open()).nextStartedActivity
        assertEquals(ShareResult(SocialPlatform.WHATSAPP, ShareStatus.SUCCESS), value(share))
        assertEquals("com.whatsapp", sent.`package`)
        // No link from the game: the config's.
        assertEquals("Join me\nhttps://game.example/share", sent.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("content://${app.packageName}.provider/image_provider_images/shot.png", sent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString())

        // The deprecated array form shares its first content alone.
        @Suppress("DEPRECATION")
        val first = NovaKit.share(game, arrayOf(ShareContent().apply { text = "First" }, content))
        assertEquals("First\nhttps://game.example/share", shadowOf(open()).nextStartedActivity.getStringExtra(Intent.EXTRA_TEXT))
        // The array form resolves with Unit rather than a ShareResult, yet it still reports a
        // finished event, hence two WhatsApp entries below.
        assertEquals(Unit, value(first))
        assertEquals(listOf(SocialPlatform.WHATSAPP to true, SocialPlatform.WHATSAPP to true), finished)
    }

    @Test
    fun thePickerShowsTheAllowedPlatformsAndSharesToTheChosenOne() {
        // Facebook started as the host's FacebookInitProvider starts it, with the app's INTERNET permission.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET)
        FacebookSdk.sdkInitialize(app)
        allow("isShareToFacebook", "whatsappShareButtonAllowed", "messengerShareButtonAllowed")
        // A link set on the content is the one Facebook receives, instead of the configured link.
        content.url = "https://game.example/invite"
        val share = NovaKit.share(game, content)
        // A second tap while the picker is open is refused; the first share goes on.
        assertEquals("Sharing in progress", refusal(NovaKit.share(game, ShareContent().apply { text = "Twice" })))
        val picker = open()
        // Buttons in picker order: Facebook, VK, Line, WhatsApp, Kakao, Messenger; only the three
        // allowed flags should be visible.
        val shown = listOf(R.id.share_facebook, R.id.share_vk, R.id.share_line, R.id.share_whatsapp, R.id.share_kakao, R.id.share_messenger)
            .map { picker.findViewById<View>(it).visibility == View.VISIBLE }
        assertEquals(listOf(true, false, false, true, false, true), shown)
        picker.findViewById<View>(R.id.share_facebook).performClick()
        // Facebook's share dialog, answered as its FacebookActivity answers a post.
        val dialog = shadowOf(picker).nextStartedActivityForResult
        assertEquals(FacebookActivity::class.java.name, dialog.intent.component?.className)
        assertTrue(dialog.intent.extras.toString(), dialog.intent.extras.toString().contains("link=https://game.example/invite"))
        // The reply is built for the same request intent with an empty bundle and no error, which
        // the picker takes as a posted share.
        shadowOf(picker).receiveResult(dialog.intent, Activity.RESULT_OK, NativeProtocol.createProtocolResultIntent(dialog.intent, Bundle(), null))
        assertEquals(ShareResult(SocialPlatform.FACEBOOK, ShareStatus.SUCCESS), value(share))
        assertTrue(picker.isFinishing)

        val cancelled = NovaKit.share(game, content)
        // A tap on the picker's parent view, outside the buttons, cancels the share.
        open().findViewById<View>(R.id.view_parent).performClick()
        assertEquals("by parent view click", refusal(cancelled))
        assertEquals(listOf(SocialPlatform.FACEBOOK to true, SocialPlatform.UNKNOWN to false), finished)
    }

    @Test
    fun vkSignsInThenPostsToTheWall() {
        allow("vkShareButtonAllowed")
        val share = NovaKit.share(game, content)
        val activity = open()
        // With VK the only platform, ShareActivity starts VK sign-in for result before posting.
        val login = shadowOf(activity).nextStartedActivityForResult
        assertEquals(LoginByVK::class.java.name, login.intent.component?.className)
        val vk = Robolectric.buildActivity(LoginByVK::class.java, login.intent).setup().get()
        // Runs what the sign-in activity posted to the main looper, so its result code and intent
        // are set before they are read.
        shadowOf(Looper.getMainLooper()).idle()
        // The sign-in result is handed back to ShareActivity, which then posts and settles the
        // share.
        shadowOf(activity).receiveResult(login.intent, shadowOf(vk).resultCode, shadowOf(vk).resultIntent)
        assertEquals(ShareResult(SocialPlatform.VK, ShareStatus.SUCCESS), value(share))
    }

    // The ShareActivity that the SDK started, created.
    private fun open(): ShareActivity {
        // Consumes the next intent started anywhere in the app and fails unless it names
        // ShareActivity.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(ShareActivity::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(ShareActivity::class.java, intent).setup().get()
    }

    private fun refusal(promise: PromiseInterface<*>): String {
        var message = ""
        // The message stays empty if the error has none; the state check after it makes a
        // fulfilled promise fail here.
        promise.awaitOnMain().otherwise { message = it.message ?: "" }
        assertEquals(PromiseState.REJECTED, promise.state)
        return message
    }

    private fun <T> value(promise: PromiseInterface<T>): T {
        var value: T? = null
        promise.awaitOnMain().then { value = it }
        // Asserted before the value is unwrapped, so a rejected promise fails with a clear
        // assertion.
        assertEquals(PromiseState.FULFILLED, promise.state)
        return value!!
    }
}
