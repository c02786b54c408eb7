/*
 * Base activity that sets up a full-screen, cutout-aware window, attaches a language-adjusted
 * context and manages a blocking loading dialog. The window is configured before super.onCreate,
 * the context wrapper is installed in attachBaseContext, and notch offsets are applied once the
 * window is attached. The dialog is created lazily, shown through a posted runnable and dismissed
 * in onDestroy, which also sets isPageClose so later show or hide requests are ignored.
 */
package com.ralledor.sdk.common.ui.base

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.Toolbar
import com.ralledor.core.logging.mdebug
import com.ralledor.sdk.R
import com.ralledor.sdk.common.core.LanguageUtil

open class BaseActivity : AppCompatActivity() {
    private var dialog: Dialog? = null
    private var toolbar: Toolbar? = null
    /**
     * Set only in onDestroy; once true, isShowLoadingOverlay returns without touching the dialog.
     */
    private var isPageClose = false

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate so the listener and layout attributes are on the window
        // before the activity's own setup.
        initWindow()
        super.onCreate(savedInstanceState)
    }

    private fun initWindow() {
        // Whenever system UI visibility changes, the same fixed flag value is reapplied, so the
        // mode set here is restored after the system alters it.
        window.getDecorView()
            .setOnSystemUiVisibilityChangeListener { _: Int -> window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) }
        val lp: WindowManager.LayoutParams = window.getAttributes()
        // The cutout mode exists only from API 28; on older versions the attributes are written
        // back unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        window.setAttributes(lp)
    }

    fun isShowLoadingOverlay(isShow: Boolean) {
        if (this.isPageClose) return
        if (isShow) showLoadingOverlay()
        else hideLoadingOverlay()
    }

    private fun showLoadingOverlay() {
        // Built once and reused; it cannot be dismissed by the user, because cancel is off and the
        // key listener consumes back presses by returning true.
        if (this.dialog == null) {
            this.dialog = Dialog(this, R.style.progress_dialog)
            this.dialog?.setContentView(ProgressBar(this))
            this.dialog?.setCancelable(false)
            this.dialog?.setCanceledOnTouchOutside(false)
            this.dialog?.setOnKeyListener { _: DialogInterface?, keyCode: Int, _: KeyEvent? -> keyCode == KeyEvent.KEYCODE_BACK }
        }
        if (!this.dialog!!.isShowing && !this.isPageClose) {
            // Showing is deferred to a later message on the UI thread, and the inner check skips
            // it if the activity started finishing or was destroyed in between.
            window.decorView.post {
                if (!this.isFinishing && !this.isDestroyed) dialog?.show()
            }
        }
    }

    private fun hideLoadingOverlay() {
        if (this.dialog != null && this.dialog!!.isShowing) this.dialog?.dismiss()
    }

    @SuppressLint("ObsoleteSdkInt")
    @TargetApi(Build.VERSION_CODES.P)
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        var notchHeight: Int
        var notchWidth: Int
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val displayCutout =
                window.getDecorView().rootWindowInsets.displayCutout
            if (displayCutout != null) {
                val rects: List<Rect>? = displayCutout.boundingRects
                if (!rects.isNullOrEmpty()) {
                    // Only the first cutout rectangle is used, and the toolbar changes only when
                    // the content view holds a view tagged offset_toolbar. In portrait the toolbar
                    // grows by the notch height, which also becomes its top padding: a 24px-tall
                    // notch turns a 56px toolbar into 80px with 24px top padding.
                    if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) { //竖屏

                        notchHeight = rects[0].height()
                        mdebug("onAttachedToWindow notchHeight " + notchHeight)
                        val view = (findViewById<ViewGroup?>(android.R.id.content))
                        if (this.toolbar != null && view?.findViewWithTag<View?>("offset_toolbar") != null) {
                            val lp = this.toolbar!!.layoutParams
                            lp.height += notchHeight
                            this.toolbar!!.layoutParams = lp
                            this.toolbar?.requestLayout()
                            this.toolbar?.setPadding(
                                this.toolbar!!.paddingLeft,
                                notchHeight,
                                this.toolbar!!.paddingRight,
                                this.toolbar!!.paddingBottom
                            )
                        }
                    } else { //横屏
                        // In landscape the cutout width becomes the left padding of the toolbar
                        // and of any view tagged offset, keeping their other paddings.
                        notchWidth = rects[0].width()
                        mdebug("onAttachedToWindow notchWidth " + notchWidth)
                        val view = (findViewById<ViewGroup?>(android.R.id.content))
                        if (this.toolbar != null && view?.findViewWithTag<View?>("offset_toolbar") != null) {
                            this.toolbar?.setPadding(
                                notchWidth,
                                this.toolbar!!.paddingTop,
                                this.toolbar!!.paddingRight,
                                this.toolbar!!.paddingBottom
                            )
                        }
                        val vOffset = view?.findViewWithTag<View?>("offset")
                        if (vOffset != null) vOffset.setPadding(
                            notchWidth,
                            vOffset.paddingTop,
                            vOffset.paddingRight,
                            vOffset.paddingBottom
                        )
                    }
                }
            }
        }


    }

    override fun attachBaseContext(newBase: Context?) {
        // A null base context is never passed to super.
        if (newBase == null) return

        val context = LanguageUtil.attachBaseContext(newBase)

        val resources: Resources = context.resources
        val configuration = resources.configuration

        // The language-adjusted context is wrapped in a theme wrapper whose
        // applyOverrideConfiguration first copies that context's configuration into any override,
        // so a later override keeps the adjusted settings.
        val style = androidx.appcompat.R.style.Theme_AppCompat_Empty
        val newContext = object : ContextThemeWrapper(context, style) {
            override fun applyOverrideConfiguration(overrideConfiguration: Configuration?) {
                overrideConfiguration?.setTo(configuration)
                super.applyOverrideConfiguration(overrideConfiguration)
            }
        }
        super.attachBaseContext(newContext)
    }

    override fun onDestroy() {
        // The dialog is dismissed before super.onDestroy so it is not left showing on a window
        // that is being torn down.
        if (this.dialog != null && this.dialog!!.isShowing) this.dialog?.dismiss()
        this.isPageClose = true

        super.onDestroy()
    }
}
