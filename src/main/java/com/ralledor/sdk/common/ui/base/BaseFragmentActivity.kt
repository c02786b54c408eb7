/*
 * Base activity that gives subclasses a blocking loading overlay, input checks that report
 * failures by toast, a language-adjusted base context and a fullscreen window. The overlay is one
 * lazily built Dialog, shown and hidden through isShowLoadingOverlay. onDestroy hides it and sets
 * isPageClose, and after that every show request is ignored. Window flags are set in onCreate
 * before super.onCreate runs. Touch dispatch treats a press outside the fragment_layout view as a
 * request to hide the soft keyboard, and consumes that press.
 */
package com.ralledor.sdk.common.ui.base

import android.app.Dialog
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.DeadSystemException
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.appcompat.R as AppCompatR
import androidx.appcompat.view.ContextThemeWrapper
import androidx.fragment.app.FragmentActivity

import com.ralledor.core.logging.mdebug
import com.ralledor.sdk.R
import com.ralledor.sdk.common.core.LanguageUtil
import com.ralledor.sdk.common.ui.ToastUtil

open class BaseFragmentActivity : FragmentActivity() {

    /**
     * 加载动画
     */
    private var dialog: Dialog? = null

    /**
     * 页面是否已销毁，销毁后不再显示加载动画
     */
    private var isPageClose = false

    /**
     * The Dialog is built on the first call and reused afterwards. It cannot be cancelled by touch
     * or by setCancelable, and Back does not close it because the key listener returns true for
     * KEYCODE_BACK, which consumes the key.
     */
    private fun showLoadingOverlay() {
        if (dialog == null) {
            // 样式
            dialog = Dialog(this, R.style.progress_dialog)
            // 设置进度条
            val progressBar = ProgressBar(this)
            dialog!!.setContentView(progressBar)
            // 防止取消
            dialog!!.setCancelable(false)
            // 防止点击取消
            dialog!!.setCanceledOnTouchOutside(false)
            // 防止返回取消
            dialog!!.setOnKeyListener { _, keyCode, event ->
                keyCode == KeyEvent.KEYCODE_BACK
            }
        }

        if (dialog != null && !dialog!!.isShowing) {
            // The flag set in onDestroy blocks a show here as well as in isShowLoadingOverlay, so
            // no dialog is shown for a destroyed page.
            if (!isPageClose) {
                dialog!!.show()
            }
        }
    }

    /**
     * Does nothing when the overlay was never built or is already hidden.
     */
    private fun hideLoadingOverlay() {
        if (dialog != null) {
            if (dialog!!.isShowing) {
                dialog!!.dismiss()
            }
        }
    }

    /**
     * True shows the overlay and false hides it; both are ignored once the page is closed.
     */
    fun isShowLoadingOverlay(isShow: Boolean) {
        if (isPageClose) return
        if (isShow) {
            showLoadingOverlay()
        } else {
            hideLoadingOverlay()
        }
    }

    override fun attachBaseContext(newBase: Context?) {
        if (newBase == null) {
            super.attachBaseContext(newBase)
            return
        }
        // The base is first passed through LanguageUtil, and the configuration of the returned
        // context is captured for the wrapper below.
        val context = LanguageUtil.attachBaseContext(newBase)
        val configuration = context.resources.configuration

        // The wrapper overwrites any override configuration with the captured one via setTo, so a
        // later applyOverrideConfiguration keeps LanguageUtil's configuration instead of replacing
        // it. A null base skips all of this and goes straight to super.
        super.attachBaseContext(object : ContextThemeWrapper(context, AppCompatR.style.Theme_AppCompat_Empty) {
            override fun applyOverrideConfiguration(overrideConfiguration: Configuration?) {
                overrideConfiguration?.setTo(configuration)
                super.applyOverrideConfiguration(overrideConfiguration)
            }
        })
    }

    fun checkCode(
        code: String
    ): Boolean {

        // The code is not trimmed, so "  " passes this check while "" fails with a toast.
        if (TextUtils.isEmpty(code)) {
            val toast = getString(R.string.code_empty)
            ToastUtil.showL(toast)
            return false
        }
        return true
    }

    fun checkPhone(
        inputPhone: String,
        countryCode: String
    ): Boolean {
        // Both values are trimmed. Blank input fails first with its own message; otherwise isPhone
        // decides.
        if (TextUtils.isEmpty(inputPhone.trim())) {
            val toast = getString(R.string.phone_empty)
            ToastUtil.showL(toast)
            return false
        } else if (!isPhone(countryCode.trim(), inputPhone.trim())) {
            val toast = getString(R.string.toast_invalide_phone)
            ToastUtil.showL(toast)
            return false
        }
        return true
    }

    fun checkEmail(inputEmail: String): Boolean {
        // Only input that is blank after trimming is rejected here.
        if (TextUtils.isEmpty(inputEmail.trim())) {
            val toast = getString(R.string.toast_invalide_email)
            ToastUtil.showL(toast)
            return false
        }
        return true
    }

    private fun isPhone(countryCode: String, phone: String): Boolean {
        // The "+" is stripped before toIntOrNull, so "+86" gives 86. An empty or non-digit code
        // gives null.
        mdebug("isPhone " + countryCode.replace("+", "").toIntOrNull() + " " + countryCode + " " + phone)
        return true
    }

    fun checkPassword(inputPassword: String): Boolean {
        if (TextUtils.isEmpty(inputPassword.trim())) {
            val toast = getString(R.string.hint_password)
            ToastUtil.showL(toast)
            return false
        }
        // Length is measured after trimming and must be 6 to 20 inclusive. For example, " abc12 "
        // is 5 characters once trimmed and fails, while "abcdef" passes.
        if (inputPassword.trim().length < 6 || inputPassword.trim().length > 20) {
            val toast = getString(R.string.password_error_detail_length)
            ToastUtil.showL(toast)
            return false
        }

        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // initWindow runs before super.onCreate, so the flags and attributes are in place before
        // any content view is set.
        initWindow()
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        // Hiding first and then setting isPageClose means no later call can show the overlay
        // again.
        hideLoadingOverlay()
        isPageClose = true
        super.onDestroy()
    }

    private fun initWindow(){
        // On every system UI visibility change, the listener reapplies the full immersive-sticky
        // flag set, hiding the status and navigation bars again.
        window.decorView.setOnSystemUiVisibilityChangeListener { visibility: Int ->
            window.decorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        }
        // 全屏
        val currentapiVersion = Build.VERSION.SDK_INT
        // This first setting only hides the status bar and lays content out under it. The
        // navigation bar is hidden only once the listener fires.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_FULLSCREEN

        val params = window.attributes
        // layoutInDisplayCutoutMode exists only from API 28, hence the version check.
        if (currentapiVersion >= Build.VERSION_CODES.P) {
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        // The attributes are assigned back so that the window applies the changed params.
        window.attributes = params
    }

    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
    }

    /**
     * Only ACTION_DOWN is tested. The press point is compared with the fragment container's
     * visible rectangle, and a miss hides the keyboard and returns true, so the press is not
     * dispatched further.
     */
    override fun dispatchTouchEvent(event: android.view.MotionEvent): Boolean {
        if (event.action == android.view.MotionEvent.ACTION_DOWN) {
            val x = event.x
            val y = event.y

            val fragmentContainer = findViewById<LinearLayout>(R.id.fragment_layout)

            val rect = android.graphics.Rect()
            fragmentContainer.getGlobalVisibleRect(rect)

            // A press outside the fragment area hides the keyboard and is consumed
            if (!rect.contains(x.toInt(), y.toInt())) {
                mdebug("Clicked outside fragment_layout")
                hideKeyboard(fragmentContainer)
                return true
            }
        }
        return super.dispatchTouchEvent(event)
    }

    private fun hideKeyboard(view: View) {
        val imm = getSystemService(InputMethodManager::class.java)
        // The keyboard is hidden only when the service is present and the view has a window token;
        // every other case just logs.
        if (imm != null && view.isAttachedToWindow) {
            val windowToken = view.windowToken
            if (windowToken != null) {
                // DeadSystemException is caught before the general Exception. Both are logged and
                // swallowed, so hiding the keyboard never throws into dispatchTouchEvent.
                try {
                    mdebug("KeyboardUtils -》Hiding keyboard for view: $view")
                    imm.hideSoftInputFromWindow(windowToken, 0)
                } catch (e: DeadSystemException) {
                    mdebug("KeyboardUtils -》DeadSystemRuntimeException occurred while hiding keyboard", e)
                } catch (e: Exception) {
                    mdebug("KeyboardUtils -》Exception occurred while hiding keyboard", e)
                }
            } else {
                mdebug("KeyboardUtils -》View's window token is null, cannot hide keyboard.")
            }
        } else {
            mdebug("KeyboardUtils -》InputMethodManager is null or view is not attached to window, cannot hide keyboard.")
        }
    }
}
