/*
 * Static helpers for the current activity's window and device. The navigation bar height is
 * reported only when checkDeviceHasNavigationBar agrees; that check reads a framework boolean
 * resource and lets a system property override it. Visibility is judged separately from window and
 * system UI flags together with inset values read reflectively from the decor view. The remaining
 * helpers check for an installed package, show a non-cancelable progress dialog, hide the soft
 * keyboard and expose the activity held by AdapterUtil.
 */
package com.ralledor.sdk.common.core.runtime

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.ProgressBar
import com.ralledor.sdk.R
import com.ralledor.sdk.common.bridge.AdapterUtil
import java.lang.reflect.Field
import java.lang.reflect.Method

class ActivityUtil {
    companion object {
        private fun checkDeviceHasNavigationBar(context: Context): Boolean {
            var hasNavigationBar: Boolean = false
            val rs: Resources = context.getResources()
            // The framework's config_showNavigationBar resource is found by name. An id of 0 means
            // it is absent, so the default false stays.
            val id: Int = rs.getIdentifier("config_showNavigationBar", "bool", "android")
            if (id > 0) {
                hasNavigationBar = rs.getBoolean(id)
            }
            try {
                // SystemProperties is reached by reflection. A value of "1" forces no bar and "0"
                // forces one. Any other value, or any exception, keeps the resource result.
                val systemPropertiesClass: Class<*> = Class.forName("android.os.SystemProperties")
                val m: Method = systemPropertiesClass.getMethod("get", String::class.java)
                var navBarOverride: String = m.invoke(systemPropertiesClass, "qemu.hw.mainkeys") as String
                if ("1" == navBarOverride) {
                    hasNavigationBar = false
                } else if ("0" == navBarOverride) {
                    hasNavigationBar = true
                }
            } catch (e: Exception) {
            }
            return hasNavigationBar
        }

        fun checkAppInstalled(context: Context, pkgName: String): Boolean {
            var packageInfo: PackageInfo? = null
            try {
                // NameNotFoundException leaves packageInfo null, so a missing package returns
                // false after the stack trace is printed.
                packageInfo = context.packageManager.getPackageInfo(pkgName, 0)
            } catch (error: PackageManager.NameNotFoundException) {
                error.printStackTrace()
            }
            if (packageInfo != null) {
                return true
            }
            return false
        }

        fun createAndShowWaitDialog(activity: Activity): Dialog? {
            // No dialog is shown for a finishing or restricted activity; the caller gets null and
            // must handle it.
            if (activity.isRestricted || activity.isFinishing) {
                return null
            }
            val dialog = Dialog(activity, R.style.progress_dialog)
            dialog.setContentView(ProgressBar(activity))
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
            // Back is consumed here, and both cancel settings are off, so the dialog stays up
            // until the caller dismisses the returned instance.
            dialog.setOnKeyListener { dialog, keyCode, event ->
                // 如果返回true,表示屏蔽系统的返回键
                keyCode == KeyEvent.KEYCODE_BACK
            }
            dialog.show()
            return dialog
        }

        val currentActivity: Activity
            get() = AdapterUtil.currentActivity

        fun getNavigationBarHeight(context: Context): Int {
            var navigationBarHeight: Int = 0
            var resources: Resources = context.getResources()
            if (checkDeviceHasNavigationBar(context)) {
                // With no bar detected, or no such dimen, the height stays 0.
                var id: Int = resources.getIdentifier("navigation_bar_height", "dimen", "android")
                if (id > 0) {
                    navigationBarHeight = resources.getDimensionPixelSize(id)
                }
            }
            return navigationBarHeight
        }

        fun hideSoftKeyboard(context: Activity) {
            var view: View? = context.currentFocus
            if (view != null) {
                // This needs a focused view; with nothing focused the keyboard is left as it is.
                var imm: InputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            }
        }

        fun isNavigationBarVisible(window: Window): Boolean {
            var flags = booleanArrayOf(false, false)
            var option = 0
            val params = window.attributes
            flags[0] = params.flags.and(WindowManager.LayoutParams.FLAG_FULLSCREEN) != WindowManager.LayoutParams.FLAG_FULLSCREEN
            option = params.systemUiVisibility or window.decorView.windowSystemUiVisibility
            // The bar counts as possibly visible only when the hide-navigation flag is clear in
            // the combined window and decor UI flags and the window draws system bar backgrounds.
            flags[1] =
                option.and(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0 && params.flags.and(
                    WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
                ) != 0

            val decorView: View = window.decorView
            val decorViewCls: Class<*> = decorView.javaClass
            var mLastBottomInset = 0
            try {
                // The decor view's last insets are read from private fields by name. A missing
                // field prints its trace and leaves that inset at 0.
                var field: Field = decorViewCls.getDeclaredField("mLastBottomInset")
                field.isAccessible = true
                mLastBottomInset = field.getInt(decorView)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            var mLastRightInset = 0
            try {
                var field: Field = decorViewCls.getDeclaredField("mLastRightInset")
                field.isAccessible = true
                mLastRightInset = field.getInt(decorView)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            var mLastLeftInset = 0
            try {
                val field: Field = decorViewCls.getDeclaredField("mLastLeftInset")
                field.isAccessible = true
                mLastLeftInset = field.getInt(decorView)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // A zero bottom inset falls back to the right inset, then the left. For example,
            // bottom 0, right 0 and left 48 gives 48, so the flag can stay true.
            if (mLastBottomInset == 0 && mLastRightInset > 0) {
                mLastBottomInset = mLastRightInset
            } else if (mLastBottomInset == 0 && mLastLeftInset > 0) {
                mLastBottomInset = mLastLeftInset
            }

            // The result is true only when both flag conditions hold and the chosen inset is
            // positive.
            flags[1] = flags[1] && mLastBottomInset > 0

            return flags[1]
        }
    }
}
