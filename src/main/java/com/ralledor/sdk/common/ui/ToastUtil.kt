/*
 * Shows toasts on the main thread, either from a raw string through the application context or
 * from a string resource resolved against the current activity's language-adjusted context. Each
 * call launches a new main-dispatcher coroutine, so callers may invoke these methods from any
 * thread.
 */
package com.ralledor.sdk.common.ui

import android.content.res.Resources
import android.widget.Toast
import com.ralledor.sdk.common.bridge.AdapterUtil
import com.ralledor.sdk.common.core.LanguageUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object ToastUtil {
    private fun showMessage(resId: Int, duration: Int) {
        CoroutineScope(Dispatchers.Main).launch {
            try {
                // A live current activity is preferred so the text comes from its
                // language-adjusted context; a finishing or destroyed activity falls back to the
                // application context and its resources.
                if (AdapterUtil.isInitCurrentActivity && !AdapterUtil.currentActivity.isFinishing && !AdapterUtil.currentActivity.isDestroyed) Toast.makeText(
                        AdapterUtil.currentActivity,
                        LanguageUtil.attachBaseContext(AdapterUtil.currentActivity).getString(resId), duration
                    ).show()
                else Toast.makeText(
                    AdapterUtil.application, AdapterUtil.application.getString(resId), duration
                ).show()
            } catch (e: Resources.NotFoundException) {
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun showL(s: String) {
        CoroutineScope(Dispatchers.Main).launch {
            Toast.makeText(AdapterUtil.application, s, Toast.LENGTH_LONG).show()
        }
    }

    fun showS(s: String) {
        CoroutineScope(Dispatchers.Main).launch {
            Toast.makeText(
                AdapterUtil.application, s, Toast.LENGTH_SHORT
            ).show()
        }
    }

    fun showL(id: Int) {
        showMessage(id, Toast.LENGTH_LONG)
    }
}
