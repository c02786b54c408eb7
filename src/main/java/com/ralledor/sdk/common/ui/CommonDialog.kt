/*
 * Builds a non-cancelable dialog on the current activity from the common_dialog layout and shows
 * it, filling the title, the content and up to three buttons from the arguments. Each view is
 * looked up and null-checked, so a layout that lacks one of them simply skips it. Close, positive
 * and negative stay hidden unless their show flag is true. Positive and negative dismiss the
 * dialog through DialogUtil before running their callback. Any exception during building or
 * showing is caught and passed to onFailure, or logged when no onFailure is given.
 */
package com.ralledor.sdk.common.ui

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.ralledor.core.logging.mdebug
import com.ralledor.sdk.R
import com.ralledor.sdk.common.core.runtime.ActivityUtil
import com.ralledor.sdk.widget.IconFontTextView

import kotlinx.coroutines.CoroutineScope

/**
 * A common dialog utility that can be used to display alerts with customized content.
 */
internal object CommonDialog {
    fun show(
        scope: CoroutineScope,
        onFailure: (() -> Unit)? = null,
        showClose: Boolean = false,
        onClose: (() -> Unit)? = null,
        title: String,
        content: String,
        showPositive: Boolean = false,
        positiveText: String = "",
        onPositive: (() -> Unit)? = null,
        showNegative: Boolean = false,
        negativeText: String = "",
        onNegative: (() -> Unit)? = null
    ) {
        try {
            val activity: Activity = ActivityUtil.currentActivity
            // Returns without showing anything and without calling onFailure when the activity is
            // finishing or destroyed.
            if (activity.isFinishing || activity.isDestroyed) {
                return
            }
            val builder = AlertDialog.Builder(activity, R.style.CustomDialog)
            val view = LayoutInflater.from(activity)
                .inflate(R.layout.common_dialog, null, false)

            // Create the dialog
            val dialog = builder.create()

            val titleView = view.findViewById<TextView>(R.id.common_dialog_title)
            val contentView = view.findViewById<TextView>(R.id.common_dialog_content)
            val closeView = view.findViewById<IconFontTextView>(R.id.common_dialog_close)
            val positiveView = view.findViewById<TextView>(R.id.common_dialog_positive)
            val negativeView = view.findViewById<TextView>(R.id.common_dialog_negative)

            closeView?.let {
                if (!showClose) {
                    it.visibility = View.GONE
                } else {
                    // When onClose is supplied it replaces the dismissal, so that callback must
                    // close the dialog itself.
                    it.setOnClickListener { view ->
                        if (onClose != null) {
                            onClose.invoke()
                        } else {
                            DialogUtil.dismissDialog(activity, dialog)
                        }
                    }
                }
            }
            titleView?.let {
                // An empty title hides the title view instead of showing blank space.
                if (title.isNotEmpty()) {
                    it.text = title
                } else {
                    it.visibility = View.GONE
                }
            }
            contentView?.text = content
            positiveView?.let {
                if (!showPositive) {
                    it.visibility = View.GONE
                } else {
                    it.visibility = View.VISIBLE
                    // An empty positiveText keeps the label already set by the layout, and the
                    // same holds for negativeText below.
                    if (positiveText.isNotEmpty()) {
                        it.text = positiveText
                    }
                    // Dismisses first and then runs onPositive, so the callback sees the dialog
                    // already closed.
                    it.setOnClickListener { view ->
                        DialogUtil.dismissDialog(activity, dialog)
                        onPositive?.invoke()
                    }
                }
            }
            negativeView?.let {
                if (!showNegative) {
                    it.visibility = View.GONE
                } else {
                    it.visibility = View.VISIBLE
                    if (negativeText.isNotEmpty()) {
                        it.text = negativeText
                    }
                    it.setOnClickListener { view ->
                        DialogUtil.dismissDialog(activity, dialog)
                        onNegative?.invoke()
                    }
                }
            }

            dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
            dialog.setView(view, 0, 0, 0, 0)
            dialog.setCanceledOnTouchOutside(false)
            // Back and outside taps cannot close it, so only the visible close, positive or
            // negative view can.
            dialog.setCancelable(false)
            dialog.show()
        } catch (e: Exception) {
            e.printStackTrace()
            // When onFailure is given, its result is a non-null Unit, so the log call runs only
            // when onFailure is null. The stack trace prints either way.
            onFailure?.invoke() ?: mdebug("Error showing dialog: ${e.message}")
        }
    }
}
