/*
 * The one place that shows the SDK's dialogs. Each entry launches the existing dialog class on the
 * main thread over the current activity and hands back the promise that the dialog settles, so
 * callers on any thread can wait on it. The state below is shared with the dialog classes: the
 * agreement and connect-notice promises they settle, and the builders that mark a login, exit or
 * delivery dialog as showing.
 */
package com.ralledor.sdk.common.ui

import android.app.Activity
import android.content.Context
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import cn.thinkingdata.strategy.TDStrategy
import com.ralledor.core.entities.Player
import com.ralledor.core.entities.TipsInfo
import com.ralledor.core.utils.Promise
import com.ralledor.core.utils.PromiseInterface
import com.ralledor.sdk.R
import com.ralledor.sdk.common.bridge.AdapterUtil
import com.ralledor.sdk.common.core.LanguageUtil
import com.ralledor.sdk.common.core.runtime.ActivityUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.text.DateFormat
import java.util.Date

object DialogUtil {
    var confirmAgreementPromise: Promise<Unit>? = null
    var connectNoticePromise: Promise<Unit>? = null
    var loginBuilder: AlertDialog.Builder? = null
    var exitBuilder: AlertDialog.Builder? = null
    var deliveryBuilder: AlertDialog.Builder? = null

    private fun onMain(block: suspend CoroutineScope.() -> Unit) {
        CoroutineScope(Dispatchers.Main).launch(block = block)
    }

    /** A toast that greets the player after a sign-in. */
    fun showLoginResult(activity: Activity, player: Player) {
        val name = player.showPlayerName.ifEmpty { player.playerId }
        ToastUtil.showS(getDialogContext(activity).getString(R.string.login_welcome, name))
    }

    /** Asks before switching account: OK resolves, cancel rejects. */
    fun showSwitchConfirm(): PromiseInterface<Unit> = confirm { getString(R.string.switch_account_content) }

    private fun confirm(content: Context.() -> String): PromiseInterface<Unit> {
        val promise = Promise<Unit>()
        onMain {
            val context = getDialogContext(ActivityUtil.currentActivity)
            CommonDialog.show(
                scope = this,
                onFailure = { promise.reject(Throwable("Dialog not shown")) },
                title = context.getString(R.string.prompt),
                content = context.content(),
                showPositive = true,
                positiveText = context.getString(R.string.ok),
                onPositive = { promise.resolve(Unit) },
                showNegative = true,
                negativeText = context.getString(R.string.cancel),
                onNegative = { promise.reject(Throwable("User cancel")) }
            )
        }
        return promise
    }

    /**
     * The public account deletion: asks the current player, then the core submits the request;
     * a toast tells the player it was sent. Cancel sends nothing.
     */
    fun showAccountDeletionDialog() {
        val playerId = AdapterUtil.sdkCore?.currentPlayer?.playerId ?: return
        confirm { getString(R.string.account_deletion_content, playerId) }.then {
            AdapterUtil.sdkCore?.deregisterAccount()?.then {
                ToastUtil.showL(R.string.account_deletion_submitted)
            }
        }
    }

    /** The token-expired dialog: sign in now resolves, cancel rejects. */
    fun showLogin(activity: Activity): PromiseInterface<Unit> {
        val promise = Promise<Unit>()
        onMain { ShowLoginDialog(activity, promise)() }
        return promise
    }

    /**
     * A blocked sign-in: the message [messageId] with a close button, which rejects and then runs
     * [negative], and a contact-service button when support is allowed, which resolves and then
     * runs [positive]. [text] and [exit] are the callers' own marks (an empty text; a block that
     * ends the game through [negative]); the message dialog shows the message by its id.
     */
    fun showBlocked(
        text: String,
        @StringRes messageId: Int,
        positive: (() -> Unit)?,
        negative: (() -> Unit)?,
        exit: Boolean = false
    ): PromiseInterface<Unit> {
        val promise = Promise<Unit>()
        onMain { MessageDialog.show(messageId, 0, promise, negative, positive) }
        return promise
    }

    /** The frozen or warning dialog for the tips of a sign-in answer. */
    fun showFrozenDialog(tipsInfo: TipsInfo): PromiseInterface<Unit> {
        val promise = Promise<Unit>()
        onMain { ShowFrozenTipsDialog(tipsInfo.status, tipsInfo.days, tipsInfo.text, tipsInfo.helpUrl, promise)() }
        return promise
    }

    /** A titled two-button dialog; an empty [negativeBtn] leaves the negative button out. */
    fun showFrozenDialog(
        title: String,
        content: String,
        positiveBtn: String,
        negativeBtn: String,
        onPositiveClick: (() -> Unit)?,
        onNegativeClick: (() -> Unit)?,
        onDialogDismiss: (() -> Unit)?,
        cancelable: Boolean
    ) {
        val builder = AlertDialog.Builder(ActivityUtil.currentActivity, R.style.CustomDialog)
            .setTitle(title)
            .setMessage(content)
            .setPositiveButton(positiveBtn) { _, _ -> onPositiveClick?.invoke() }
            .setOnDismissListener { onDialogDismiss?.invoke() }
            .setCancelable(cancelable)
        if (negativeBtn.isNotEmpty()) {
            builder.setNegativeButton(negativeBtn) { _, _ -> onNegativeClick?.invoke() }
        }
        builder.show()
    }

    /** The agreement that must be accepted first; AgreementDialog settles the promise. */
    fun showConfirmAgreementDialog(): PromiseInterface<Unit> {
        val promise = Promise<Unit>()
        confirmAgreementPromise = promise
        onMain { AgreementDialog.show() }
        return promise
    }

    /** The link-account notice; ShowConnectNoticeAction settles the promise. */
    fun showConnectNotice(): PromiseInterface<Unit> {
        val promise = Promise<Unit>()
        connectNoticePromise = promise
        onMain { ShowConnectNoticeAction()() }
        return promise
    }

    /** The message that a remote strategy of ThinkingData sends. */
    fun showMessageDialog(result: TDStrategy.TriggerResult) {
        val context = getDialogContext(ActivityUtil.currentActivity)
        showCommonDialog(
            title = context.getString(R.string.prompt),
            content = result.content,
            positiveText = context.getString(R.string.ok),
            negativeText = "",
            positive = null,
            cancelOnTouch = true
        )
    }

    /**
     * The integrity warning for the current player, which ends the game; nothing is shown when the
     * configuration does not handle the failure ([isHandlerError] false). The customer-service
     * [email] is not part of the warning.
     */
    fun showIntegrityDialog(email: String?, isHandlerError: Boolean) {
        if (!isHandlerError) return
        val playerId = AdapterUtil.sdkCore?.currentPlayer?.playerId ?: ""
        onMain { ShowIntegrityWarningDialog(playerId)() }
    }

    /** The age signals notice of [type]; the promise resolves when the player confirms. */
    fun showAgeSignalsNotice(type: Int, date: Date?): PromiseInterface<Unit> {
        val promise = Promise<Unit>()
        val text = date?.let { DateFormat.getDateInstance().format(it) } ?: ""
        onMain { AgeSignalsDialog.show(type, text, promise) }
        return promise
    }

    /** The activity's context in the SDK's current language. */
    fun getDialogContext(activity: Activity): Context = LanguageUtil.attachBaseContext(activity)

    /**
     * A [CommonDialog] with the buttons whose texts are not empty; [positive] runs after the
     * positive button. The dialog cannot be cancelled by a touch outside whatever [cancelOnTouch]
     * says, so only its buttons end it.
     */
    fun showCommonDialog(
        title: String,
        content: String,
        positiveText: String,
        negativeText: String,
        positive: (() -> Unit)?,
        cancelOnTouch: Boolean
    ) {
        onMain {
            CommonDialog.show(
                scope = this,
                title = title,
                content = content,
                showPositive = positiveText.isNotEmpty(),
                positiveText = positiveText,
                onPositive = positive,
                showNegative = negativeText.isNotEmpty(),
                negativeText = negativeText
            )
        }
    }

    fun dismissDialog(activity: Activity, dialog: AlertDialog) {
        if (!activity.isFinishing && !activity.isDestroyed && dialog.isShowing) {
            dialog.dismiss()
        }
    }

    /** The activity's context in the SDK's language, in the dialogs' theme. */
    fun themedContext(activity: Activity): ContextThemeWrapper =
        ContextThemeWrapper(getDialogContext(activity), R.style.CustomDialog)
}
