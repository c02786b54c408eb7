/*
 * Shows an invalid-player-token dialog on the given activity, offering to log in now or cancel.
 * Log in closes the SDK activity and resolves the promise, while cancel rejects it.
 * DialogUtil.loginBuilder marks that a dialog is showing and is cleared in both handlers. A call
 * made while it is set, and its dialog's activity is not destroyed, rejects its promise at once
 * and shows nothing.
 */
package com.ralledor.sdk.common.ui

import android.app.Activity
import android.content.ContextWrapper
import androidx.appcompat.app.AlertDialog
import com.ralledor.core.utils.Promise
import com.ralledor.core.utils.PromiseState
import com.ralledor.sdk.R
import com.ralledor.sdk.common.bridge.AdapterUtil
import com.ralledor.sdk.common.core.LanguageUtil

internal class ShowLoginDialog(private val activity: Activity, private val promise: Promise<Unit>) {
    suspend operator fun invoke() {
        // 检查是否已经有了一个活动的构建器
        // A mark left by a dialog whose activity was destroyed before a button was pressed no
        // longer counts.
        if (DialogUtil.loginBuilder == null || ((DialogUtil.loginBuilder!!.context as? ContextWrapper)?.baseContext as? Activity)?.isDestroyed == true) {
            // Only the strings use the language-adjusted context, while the builder uses the
            // activity with the CustomDialog style.
            val context = LanguageUtil.attachBaseContext(activity)
            DialogUtil.loginBuilder = AlertDialog.Builder(activity, R.style.CustomDialog)
            DialogUtil.loginBuilder!!.setMessage(context.getString(R.string.prompt_playertoken_invalid))
                .setPositiveButton(context.getString(R.string.login_now)
                ) { dialogInterface, _ ->
                    DialogUtil.loginBuilder = null
                    dialogInterface.dismiss()
                    // 退出activity
                    AdapterUtil.exitSdkActivity()

                    // The pending check keeps a promise that was already settled elsewhere from
                    // being settled a second time.
                    if (promise.state == PromiseState.PENDING) {
                        promise.resolve(Unit)
                    }
                }
                .setNegativeButton(context.getString(R.string.cancel)
                ) { dialogInterface, _ ->
                    DialogUtil.loginBuilder = null
                    dialogInterface.dismiss()

                    if (promise.state == PromiseState.PENDING) {
                        promise.reject(Throwable())
                    }
                }
                .setCancelable(false)
            // 显示对话框，点击外部不可取消
            DialogUtil.loginBuilder!!.show().setCanceledOnTouchOutside(false)
        } else {
            // 对话框已在显示，直接拒绝当前promise
            promise.reject(Throwable())
        }
    }
}
