package com.ralledor.sdk.common.ui

import android.content.DialogInterface

import androidx.appcompat.app.AlertDialog

import com.ralledor.core.utils.Promise
import com.ralledor.core.utils.PromiseState
import com.ralledor.sdk.R
import com.ralledor.sdk.common.bridge.AdapterUtil
import com.ralledor.sdk.common.core.LanguageUtil
import com.ralledor.sdk.common.core.runtime.ActivityUtil

import kotlinx.coroutines.delay

internal object MessageDialog {
    /**
     * Show message dialog
     *
     * @param messageId message string id
     * @param buttonsTextId button text string id
     * @param promise promise that needs to be settled after user interaction
     * @param negative callback that is invoked when user clicks negative button.
     * It is invoked after promise is settled.
     * @param positive callback that is invoked when user clicks positive button.
     * It is invoked after promise is settled.
     */
    internal suspend fun show(
        messageId: Int,
        buttonsTextId: Int,
        promise: Promise<Unit>,
        negative: (() -> Unit)? = null,
        positive: (() -> Unit)? = null
    ) {
        // The current activity is read after this half-second pause, not when show is called.
        delay(500)
        val activity = ActivityUtil.currentActivity
        // Button labels come from this language-adjusted context, while the builder and
        // setMessage(messageId) use the activity.
        val context = LanguageUtil.attachBaseContext(activity)
        val builder = AlertDialog.Builder(
            activity,
            R.style.commonDialog
        )
        builder.setMessage(messageId)
            .setNegativeButton(context.getString(R.string.close)) { dialog, which ->
                onNegativeClick(promise, negative, dialog, which)
            }
            .setCancelable(false)
        // A buttonsTextId of 0 means no custom positive button. A contact-service button is added
        // only when remote config exists and allows support; otherwise only the close button
        // appears.
        if (buttonsTextId == 0) {
            if (AdapterUtil.remoteConfig != null && AdapterUtil.remoteConfig!!.supportAllowed) {
                builder.setPositiveButton(context.getString(R.string.contact_service)) { dialog, which ->
                    onContactServiceClick(promise, positive, dialog, which)
                }
            }
        } else {
            builder.setPositiveButton(buttonsTextId) { dialog, which ->
                onPositiveClick(
                    promise,
                    positive,
                    dialog,
                    which
                )
            }
        }
        // Back press and outside touch are both disabled, so only a button closes the dialog and
        // settles the promise.
        val dialog = builder.show()
        dialog.setCanceledOnTouchOutside(false)
    }

    private fun onNegativeClick(
        promise: Promise<Unit>,
        negative: (() -> Unit)?,
        dialog: DialogInterface,
        which: Int
    ) {
        dialog.dismiss()
        // Settles the promise only while it is still pending, so an already settled promise is
        // left alone; the callback runs either way.
        if(promise.state == PromiseState.PENDING) {
            promise.reject(Throwable())
        }
        negative?.invoke()
    }

    /**
     * Resolves the promise before opening customer service, then runs the positive callback.
     */
    private fun onContactServiceClick(
        promise: Promise<Unit>,
        positive: (() -> Unit)?,
        dialog: DialogInterface,
        which: Int
    ) {
        dialog.dismiss()
        if(promise.state == PromiseState.PENDING) {
            promise.resolve(Unit)
        }
        com.ralledor.sdk.NovaKit.showCustomerService()
        positive?.invoke()
    }

    private fun onPositiveClick(
        promise: Promise<Unit>,
        positive: (() -> Unit)?,
        dialog: DialogInterface,
        which: Int
    ) {
        dialog.dismiss()
        if(promise.state == PromiseState.PENDING) {
            promise.resolve(Unit)
        }
        positive?.invoke()
    }
}
