/*
 * After a half-second delay, shows a non-cancelable message dialog whose OK button resolves the
 * promise and then ends the process. DialogUtil.exitBuilder marks that a dialog exists. A later
 * call made while it is set only replaces the message on that stored builder and leaves its own
 * promise unsettled.
 */
package com.ralledor.sdk.common.ui

import androidx.appcompat.app.AlertDialog
import com.ralledor.core.utils.Promise
import com.ralledor.sdk.R
import com.ralledor.sdk.common.core.LanguageUtil
import com.ralledor.sdk.common.core.runtime.ActivityUtil
import kotlinx.coroutines.delay

internal class ShowExitDialog(private val message: String, private val promise: Promise<Unit>) {
    suspend operator fun invoke() {
        // 延迟0.5秒
        delay(500)
        // 检查 exitBuilder 是否为 null
        if (DialogUtil.exitBuilder == null) {
            val context = LanguageUtil.attachBaseContext(ActivityUtil.currentActivity)
            // 如果为 null，创建一个新的 AlertDialog.Builder
            DialogUtil.exitBuilder = AlertDialog.Builder(context)
            DialogUtil.exitBuilder!!.setMessage(message)
                .setPositiveButton(context.getString(R.string.ok)
                ) { dialogInterface, _ ->
                    DialogUtil.exitBuilder = null
                    dialogInterface.dismiss()
                    // The promise is resolved first because System.exit on the next line ends the
                    // process.
                    promise.resolve(Unit)
                    System.exit(0)
                }
                .setCancelable(false)
            // 显示对话框，点击外部不可取消
            DialogUtil.exitBuilder!!.show().setCanceledOnTouchOutside(false)
        } else {
            // 如果已经存在 exitBuilder，只需更新其消息
            DialogUtil.exitBuilder!!.setMessage(message)
        }
    }
}
