/*
 * Drives NovaKit.requestPermission from start to finish under Robolectric. request() makes the
 * call from a plain host activity, then builds PermissionActivity from the intent that call
 * started, so a test can check the promise and the screen together. dialog() and tap() reach the
 * latest dialog's views, and answer() plays the system's reply to the screen's last request. The
 * order in each test follows the flow: explanation dialog, agree or cancel, one system request per
 * permission, then either the promise settles or the settings notice appears.
 */
package com.ralledor.sdk.permission

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.ralledor.core.utils.PromiseInterface
import com.ralledor.core.utils.PromiseState
import com.ralledor.sdk.NovaKit
import com.ralledor.sdk.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

/** NovaKit.requestPermission through PermissionActivity: its dialogs, the system's answers and the settings guide. */
@RunWith(RobolectricTestRunner::class)
class PermissionActivityTest {
    /**
     * Grants made through this application's shadow decide what the permission checks return, both
     * before a request and inside answer().
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A set-up host activity used as the caller; the SDK starts PermissionActivity from it, so
     * that intent is read from its shadow.
     */
    private val game = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * requestPermission must run before nextStartedActivity is read, and reading consumes that
     * intent. setup() then takes the screen through create, start and resume, so its dialog is
     * showing when the pair is returned.
     */
    private fun request(vararg keys: String, isGuide: Boolean = true): Pair<PromiseInterface<Unit>, ActivityController<PermissionActivity>> {
        val promise = NovaKit.requestPermission(game, arrayOf(*keys), isGuide)
        val screen = Robolectric.buildActivity(PermissionActivity::class.java, shadowOf(game).nextStartedActivity).setup()
        return promise to screen
    }

    /**
     * Finds the latest dialog through its title view and returns the root view, so any view in
     * that dialog can be looked up; this fails if the latest dialog has no permission_title.
     */
    private fun dialog(): View = ShadowDialog.getLatestDialog().findViewById<View>(R.id.permission_title).rootView

    private fun tap(id: Int) = dialog().findViewById<View>(id).performClick()

    // The system's answer to the request the screen made last (which also ends that request, as the system does).
    private fun answer(screen: PermissionActivity, granted: Boolean) {
        val asked = shadowOf(screen).lastRequestedPermission
        // Activity keeps this field set while a request is outstanding and clears it when the
        // system replies; clearing it here lets the screen's next request go through, which the
        // one-at-a-time test needs.
        ReflectionHelpers.setField(screen, "mHasCurrentPermissionsRequest", false)
        // Granting on the app as well keeps later permission checks in line with the result passed
        // below.
        if (granted) shadowOf(app).grantPermissions(*asked.requestedPermissions)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Every requested permission gets the same result, e.g. two permissions denied give
        // [DENIED, DENIED]; the request code is echoed so the screen can match its own request.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { result })
    }

    @Test
    fun grantedAtOnceAndAnEmptyRequestRefused() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val (promise, screen) = request(Manifest.permission.CAMERA)
        assertEquals(PromiseState.FULFILLED, promise.state)
        assertTrue(screen.get().isFinishing)
        // An empty array is already rejected when the call returns, and no screen is read for it.
        assertEquals(PromiseState.REJECTED, NovaKit.requestPermission(game, arrayOf()).state)
    }

    @Test
    fun explainsThenAsksEachPermissionInTurn() {
        val (promise, screen) = request(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val text = dialog().findViewById<TextView>(R.id.permission_content).text.toString()
        // One instruction line per permission, in request order, each ending in a newline.
        assertEquals(app.getString(R.string.permission_camera_instructions) + "\n" + app.getString(R.string.permission_record_audio_instructions) + "\n", text)
        tap(R.id.permission_agree)
        assertEquals(Manifest.permission.CAMERA, shadowOf(screen.get()).lastRequestedPermission.requestedPermissions.single())
        answer(screen.get(), true)
        // Only after the camera is granted is the microphone asked, on its own, and the promise
        // stays pending until that answer.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(screen.get()).lastRequestedPermission.requestedPermissions.single())
        assertEquals(PromiseState.PENDING, promise.state)
        answer(screen.get(), true)
        assertEquals(PromiseState.FULFILLED, promise.state)
    }

    @Test
    fun cancellingTheExplanationRefuses() {
        val (promise, screen) = request(Manifest.permission.CAMERA)
        // Compared as literal text, so this relies on the default-locale string.
        assertEquals("Allow the camera permission", dialog().findViewById<TextView>(R.id.permission_title).text.toString())
        tap(R.id.permission_cancel)
        assertEquals(PromiseState.REJECTED, promise.state)
        assertTrue(screen.get().isFinishing)
    }

    @Test
    fun aPermanentRefusalGuidesToTheSettingsAndRechecksOnReturn() {
        val (promise, screen) = request(Manifest.permission.CAMERA)
        tap(R.id.permission_agree)
        answer(screen.get(), false)
        assertEquals(app.getString(R.string.permission_notice), dialog().findViewById<TextView>(R.id.permission_title).text.toString())
        tap(R.id.permission_agree)
        val settings = shadowOf(screen.get()).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:${app.packageName}", settings.dataString)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Pausing and resuming makes the screen check the permission again on its return; the
        // grant made just above is what fulfils the promise.
        screen.pause().resume()
        assertEquals(PromiseState.FULFILLED, promise.state)
    }

    @Test
    fun aRefusalWithoutTheGuideRefuses() {
        // With the guide off, a denial rejects at once and finishes the screen, with no settings
        // notice.
        val (promise, screen) = request(Manifest.permission.CAMERA, isGuide = false)
        tap(R.id.permission_agree)
        answer(screen.get(), false)
        assertEquals(PromiseState.REJECTED, promise.state)
        assertTrue(screen.get().isFinishing)
    }
}
