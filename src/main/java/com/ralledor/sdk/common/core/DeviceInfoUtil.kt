/*
 * Produces a stable player device id and copies advertising, attribution and analytics ids into
 * the SDK's persistent storage. getDeviceId returns a cached PlayerDeviceId from local storage
 * when there is one. Otherwise it falls back, in order, to PackageSettings.adID, the Android ID
 * and then a random UUID, and caches the result. getDeviceInfo registers Adjust and Firebase
 * callbacks that write ids as they arrive. Its GPS ad id callback also fills PackageSettings.adID,
 * so a device id computed after that callback has run prefers the advertising id.
 */
package com.ralledor.sdk.common.core

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import com.adjust.sdk.Adjust
import com.google.firebase.Firebase
import com.google.firebase.analytics.analytics
import com.ralledor.core.logging.mdebug
import com.ralledor.sdk.common.bridge.AdapterUtil
import com.ralledor.sdk.common.core.runtime.NovaApplication
import com.ralledor.sdk.common.entity.PackageSettings
import com.ralledor.sdk.track.AdjustSdkManager
import com.ralledor.sdk.track.FirebaseSdkManager
import com.ralledor.sdk.track.TDSdkManager
import java.util.UUID

class DeviceInfoUtil {
    companion object {
        /** Empty when the device has no Android ID (getString answers null). */
        private fun getAndroidId(context: Context): String {
            return Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID
            ) ?: ""
        }


        @SuppressLint("HardwareIds")
        fun getDeviceId(): String {
            var deviceId = ""
            // A cached non-empty id returns at once, which keeps the id the same across calls. An
            // empty or absent entry falls through to the fallbacks.
            NovaApplication.localStorageInstance?.get("PlayerDeviceId")?.let {
                if (it.isNotEmpty()) {
                    return it
                }
                deviceId = it
            }
            if (deviceId.isEmpty()) {
                val adID = PackageSettings.adID
                mdebug("deviceId -> adId -> $adID")
                deviceId = adID
            }
            try {
                if (deviceId.isEmpty()) {
                    NovaApplication.application?.let { app ->
                        val aid = getAndroidId(app)
                        // skip the well-known duplicated emulator/broken-device id
                        if (aid.isNotBlank() && aid != "9774d56d682e549c") {
                            mdebug("deviceId -> Android id -> $aid")
                            deviceId = aid
                        }
                    }
                }
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }
            if (deviceId.isEmpty()) {
                // A UUID is random, so it stays the same only because the store below saves it.
                val uuid: String = UUID.randomUUID().toString()
                deviceId = uuid
                mdebug("deviceId -> uuid -> $uuid")
            }
            // The id is saved whichever source it came from, so the next call takes the early
            // return. If localStorageInstance is null, nothing is saved and each call computes the
            // id again.
            NovaApplication.localStorageInstance?.set("PlayerDeviceId", deviceId)
            return deviceId
        }

        /**
         * The Adjust and Firebase lookups finish later on their callbacks, so those values may not
         * be stored yet when this returns. Any exception thrown while registering them is printed
         * and swallowed.
         */
        fun getDeviceInfo() {
            try {
                Adjust.getAdid { adid ->
                    mdebug("Adjust attribution changed, adid: $adid")
                    // An empty adid is ignored. A non-empty one is saved as both adjustAdid and
                    // external_id, and is passed to AdjustSdkManager as a global callback
                    // parameter.
                    if (adid.isNotEmpty().not()) return@getAdid
                    AdapterUtil.sdkCore?.engine?.persistentStorage?.set("adjustAdid", adid)
                    AdapterUtil.sdkCore?.engine?.persistentStorage?.set("external_id", adid)
                    AdjustSdkManager.addGlobalCallbackParameter("external_id", adid)
                }
                // The GPS ad id lookup passes AdapterUtil.application, so this whole block runs
                // only when AdapterUtil.isInitApplication is true.
                if (AdapterUtil.isInitApplication) {
                    Adjust.getGoogleAdId(AdapterUtil.application) { gpsAdid ->
                        gpsAdid?.let {
                            mdebug("Adjust attribution changed, gpsAdId: $gpsAdid")
                            // Only a non-empty id other than the all-zero value is kept. It
                            // updates PackageSettings.adID, which is getDeviceId's first fallback.
                            if (gpsAdid.isNotEmpty() && gpsAdid != "00000000-0000-0000-0000-000000000000") {
                                PackageSettings.adID=gpsAdid
                                AdapterUtil.sdkCore?.engine?.persistentStorage?.set(
                                    "adjustGPSAdid",
                                    gpsAdid
                                )
                            }
                        }
                    }
                    // The app instance id is requested only when FirebaseSdkManager reports Google
                    // Play as available. A null or empty result stores nothing.
                    if (FirebaseSdkManager.isGooglePlayAvailable()) {
                        Firebase.analytics.appInstanceId.addOnCompleteListener { task ->
                            val result = task.result
                            if (result != null && result.isNotEmpty()) {
                                AdapterUtil.sdkCore?.engine?.persistentStorage?.set(
                                    "appInstanceId",
                                    result
                                )
                            }
                        }
                    }
                }
                // This runs whether or not the block above ran, and stores whatever TDSdkManager
                // returns at that moment.
                AdapterUtil.sdkCore?.engine?.persistentStorage?.set(
                    "tdDistinctId",
                    TDSdkManager.getDistinctId()
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
