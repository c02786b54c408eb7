/*
 * Shows one order-status error dialog with retry and cancel buttons, and settles the given promise
 * by resolving it on retry and rejecting it on cancel. DialogUtil.deliveryBuilder serves as a
 * showing flag. It is set before the dialog appears and cleared in each button handler. A second
 * call made while it is set rejects its own promise at once instead of stacking dialogs.
 */
package com.ralledor.sdk.common.ui

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.ralledor.core.utils.Promise
import com.ralledor.core.utils.PromiseState
import com.ralledor.sdk.R
import com.ralledor.sdk.common.core.LanguageUtil
import com.ralledor.sdk.common.core.runtime.ActivityUtil

internal class ShowDeliveryErrorDialog(private val activity: Activity, private val promise: Promise<Unit>) {
    suspend operator fun invoke() {
        // 检查是否已经有了一个活动的构建器
        if (DialogUtil.deliveryBuilder == null) {
            val context = LanguageUtil.attachBaseContext(ActivityUtil.currentActivity)
            DialogUtil.deliveryBuilder = AlertDialog.Builder(activity, R.style.commonDialog)
            // The strings come from the language-adjusted context of the current activity. The
            // dialog itself is built on the activity that was passed in, using the commonDialog
            // style.
            DialogUtil.deliveryBuilder!!.setMessage(context.getString(R.string.order_status_error))
                    .setPositiveButton(context.getString(R.string.try_again)) { dialogInterface, _ ->
                        DialogUtil.deliveryBuilder = null
                        dialogInterface.dismiss()
                        if (promise.state == PromiseState.PENDING) {
                            promise.resolve(Unit)
                        }
                    }.setNegativeButton(context.getString(R.string.cancel)) { dialogInterface, _ ->
                        DialogUtil.deliveryBuilder = null
                        dialogInterface.dismiss()
                        if (promise.state == PromiseState.PENDING) {
                            promise.reject(Throwable())
                        }
                    }.setCancelable(false)
            DialogUtil.deliveryBuilder!!.show().setCanceledOnTouchOutside(false)
        } else {
            // 对话框已在显示，直接拒绝当前promise
            if (promise.state == PromiseState.PENDING) {
                promise.reject(Throwable())
            }
        }
    }
}
