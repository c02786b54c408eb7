/*
 * Builds an app through createApp with three meta-data keys and checks what lands in
 * PackageSettings. Given keys are copied as they are. Absent keys get defaults ("google", "NA", an
 * empty tdAppId). Device fields are filled in, and the device id is also stored locally under
 * PlayerDeviceId. A developerMode of "develop" turns isPrintLog on.
 */
package com.ralledor.sdk.common.core.runtime

import com.ralledor.sdk.common.entity.PackageSettings
import com.ralledor.sdk.createApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NovaApplicationTest {
    @Test
    fun metaDataAndDeviceFieldsFillThePackageSettings() {
        // No backend is started here, because the test only reads settings and sends no request.
        val app = createApp("gameCode" to "g1", "developerMode" to "develop", "serverUrl" to "http://127.0.0.1:1")

        assertEquals("g1", PackageSettings.get("gameCode"))
        assertEquals("http://127.0.0.1:1", PackageSettings.get("serverUrl"))
        assertEquals("google", PackageSettings.get("sCode"))
        assertEquals("NA", PackageSettings.get("regionCode"))
        assertEquals("", PackageSettings.get("tdAppId"))
        assertTrue(NovaApplication.isPrintLog)
        assertEquals(app.packageName, PackageSettings.get("packageName"))
        assertEquals("android", PackageSettings.get("os"))
        val deviceId = PackageSettings.get("deviceId")
        assertTrue(deviceId.isNotEmpty())
        // The stored PlayerDeviceId must match the id in PackageSettings.
        assertEquals(deviceId, NovaApplication.localStorageInstance!!.get("PlayerDeviceId"))
    }
}
