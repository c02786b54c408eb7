/*
 * After a short delay, shows a cancelable prompt that contains the player id and has a single
 * button. That button closes the SDK activity and ends the process. No promise is involved, and
 * the negative button is passed as an empty string with no handlers for it or for dismissal.
 */
package com.ralledor.sdk.common.ui

import android.app.Activity
import com.ralledor.sdk.R
import com.ralledor.sdk.common.bridge.AdapterUtil
import com.ralledor.sdk.common.core.runtime.ActivityUtil
import kotlinx.coroutines.delay

internal class ShowIntegrityWarningDialog(private val playerId: String) {
    suspend operator fun invoke() {
        delay(200)
        val mActivity: Activity = ActivityUtil.currentActivity

        // 创建具有指定主题的 ContextThemeWrapper
        val context = DialogUtil.themedContext(mActivity)
        val title = context.getString(R.string.prompt)
        val content = context.getString(R.string.integrity_warning_content, playerId)
        val positiveBtn = context.getString(R.string.unfrozen_button_text)

        DialogUtil.showFrozenDialog(
            title = title,
            content = content,
            positiveBtn = positiveBtn,
            negativeBtn = "",
            onPositiveClick = {
                exitApp()
            },
            onNegativeClick = null,
            onDialogDismiss = null,
            cancelable = true
        )
    }

    private fun exitApp() {
        // The SDK activity is closed before the process exits.
        AdapterUtil.exitSdkActivity()
        System.exit(0)
    }
}
