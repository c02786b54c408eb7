/*
 * Shows a blocking privacy-agreement dialog on the current activity and settles
 * DialogUtil.confirmAgreementPromise from the user's choice. show waits, builds a non-cancelable
 * dialog from a layout, then wires its agree and disagree buttons. Agree reports acceptance and
 * resolves the promise, while disagree replaces the dialog with a second non-cancelable prompt.
 * That prompt either accepts the same way, or rejects the promise and ends the process.
 * confirmAgreementPromise must be set before any button is pressed, since every path dereferences
 * it with !!.
 */
package com.ralledor.sdk.common.ui

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View

import androidx.appcompat.app.AlertDialog

import com.ralledor.sdk.R
import com.ralledor.sdk.common.bridge.AdapterUtil
import com.ralledor.sdk.common.core.LanguageUtil
import com.ralledor.sdk.common.core.runtime.ActivityUtil
import com.ralledor.sdk.widget.PolicyTextView

import kotlinx.coroutines.delay

import kotlin.system.exitProcess

/**
 * Confirm agreement dialog
 */
internal object AgreementDialog {
    /**
     * Show confirm agreement dialog
     */
    suspend fun show() {
        // Suspends 500 ms, so the activity read next is whichever one is current after the wait.
        delay(500)
        val activity = ActivityUtil.currentActivity
        // Strings and inflation use this wrapped context, while the dialog builders use the
        // activity itself.
        val context = LanguageUtil.attachBaseContext(activity)
        val builder = AlertDialog.Builder(activity)
        val contentView = LayoutInflater.from(context).inflate(R.layout.common_confirm_agreement, null, false)
        val policyTextView = contentView.findViewById<PolicyTextView>(R.id.policyTextView)
        policyTextView.setContent(context.getString(R.string.agreement_dialog_content_1))
        val alertDialog = builder.create()
        alertDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        alertDialog.setView(contentView, 0, 0, 0, 0)
        // Neither outside taps nor back can close it, so the promise settles only through the
        // buttons below.
        alertDialog.setCanceledOnTouchOutside(false)
        alertDialog.setCancelable(false)
        alertDialog.show()
        contentView.findViewById<View>(R.id.confirm_agree).setOnClickListener { it: View? ->
            onAgreeClick(
                alertDialog
            )
        }
        contentView.findViewById<View>(R.id.confirm_disagree).setOnClickListener { it: View? ->
            onDisagreeClick(
                alertDialog,
                activity,
                context
            )
        }
    }

    private fun onAgreeClick(dialog: AlertDialog) {
        AdapterUtil.sdkCore?.reportPrivacyAcceptance()
        dialog.dismiss()
        DialogUtil.confirmAgreementPromise!!.resolve(Unit)
    }

    private fun onDisagreeClick(
        dialog: AlertDialog,
        activity: Activity,
        context: Context
    ) {
        dialog.dismiss()
        val builder = AlertDialog.Builder(activity, R.style.CustomDialog)
        val policyTextView = PolicyTextView(context)
        policyTextView.setContent(context.getString(R.string.agreement_dialog_content_2))
        builder.setView(policyTextView)
        builder.setPositiveButton(context.getString(R.string.agree)) { promptDialog, which ->
            promptDialog.dismiss()
            // Same acceptance path as onAgreeClick: report acceptance, then resolve the promise.
            AdapterUtil.sdkCore?.reportPrivacyAcceptance()
            DialogUtil.confirmAgreementPromise!!.resolve(Unit)
        }
            .setNegativeButton(context.getString(R.string.exit)) { promptDialog, which ->
                promptDialog.dismiss()
                // Rejects before calling exitProcess, because nothing after exitProcess runs.
                DialogUtil.confirmAgreementPromise!!.reject(Throwable("User reject"))
                exitProcess(0)
            }
            .setCancelable(false)
        val promptDialog = builder.show()
        promptDialog.setCanceledOnTouchOutside(false)
    }
}
