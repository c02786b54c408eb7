/*
 * Shows either a frozen dialog or a pre-freeze warning dialog, built from the status, a day count
 * and text, and settles the promise from the player's choice. Every handler checks that the
 * promise is still pending, so whichever button or dismiss callback runs first decides the outcome
 * and later ones do nothing. For FROZEN, every path rejects. For any other status, the negative
 * button or a dismiss resolves the promise, and only the help button rejects it.
 */
package com.ralledor.sdk.common.ui

import android.app.Activity
import androidx.appcompat.view.ContextThemeWrapper
import com.ralledor.core.entities.TipsStatus
import com.ralledor.core.utils.Promise
import com.ralledor.core.utils.PromiseState
import com.ralledor.sdk.R
import com.ralledor.sdk.common.core.runtime.ActivityUtil
import com.ralledor.sdk.web.WebUtils
import kotlinx.coroutines.delay

internal class ShowFrozenTipsDialog(
    private val status: TipsStatus,
    private val days: Int,
    private val text: String,
    private val helpUrl: String,
    private val promise: Promise<Unit>,
) {
    suspend operator fun invoke() {
        delay(200)

        val mActivity: Activity = ActivityUtil.currentActivity

        // 创建具有指定主题的 ContextThemeWrapper
        val context = DialogUtil.themedContext(mActivity)
        // Any status other than FROZEN gets the unfrozen wording and outcome. For example, FROZEN
        // with days 3 gets frozen_content formatted with 3 and text, under the prompt title.
        val frozen = status == TipsStatus.FROZEN
        val content = context.getString(
            if (frozen) R.string.frozen_content else R.string.unfrozen_content,
            days,
            text
        )
        val title = context.getString(if (frozen) R.string.prompt else R.string.warning)

        val positiveBtn = context.getString(R.string.frozen_button_text)
        val negativeBtn = context.getString(R.string.unfrozen_button_text)

        // Only the FROZEN dialog is passed cancelable = true, while the warning dialog is not.
        DialogUtil.showFrozenDialog(
            title = title,
            content = content,
            positiveBtn = positiveBtn,
            negativeBtn = negativeBtn,
            onPositiveClick = {
                openFrozenHelpLink(helpUrl, context, promise)
            },
            onNegativeClick = {
                settleFrozenPromise(promise, frozen)
            },
            onDialogDismiss = {
                settleFrozenPromiseOnClose(promise, frozen)
            },
            cancelable = frozen
        )
    }

    private fun openFrozenHelpLink(helpUrl: String, context: ContextThemeWrapper, promise: Promise<Unit>) {
        // An empty help URL skips the browser, but the promise is still rejected below.
        if (helpUrl.isNotEmpty()) {
            WebUtils.openBrowser(context, helpUrl)
        }
        if (promise.state == PromiseState.PENDING) {
            promise.reject(Throwable("Player is frozen"))
        }
    }

    private fun settleFrozenPromise(promise: Promise<Unit>, frozen: Boolean) {
        if (promise.state == PromiseState.PENDING) {
            if (frozen) {
                promise.reject(Throwable("Player is frozen"))
            } else {
                promise.resolve(Unit)
            }
        }
    }

    /**
     * Gives the same outcome as the negative button, so closing a warning dialog counts as
     * accepting it.
     */
    private fun settleFrozenPromiseOnClose(promise: Promise<Unit>, frozen: Boolean) {
        if (promise.state != PromiseState.PENDING) {
            return
        }

        if (frozen) {
            promise.reject(Throwable("Player is frozen"))
        } else {
            promise.resolve(Unit)
        }
    }
}
