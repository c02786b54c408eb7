/*
 * Shows a link-account notice after a half-second pause and settles the shared
 * DialogUtil.connectNoticePromise according to the player's choice. invoke inflates the layout
 * with the language-adjusted context of the current activity, shows it in a transparent
 * AlertDialog, then wires the buttons to the companion handlers. Close and continue both dismiss
 * the dialog and reject the promise, each with its own message. The link button dismisses the
 * dialog, opens BindFragmentActivity for all platforms, and resolves or rejects the promise when
 * that bind settles. The promise is read at click time through a safe call, so settling is skipped
 * if it is null then.
 */
package com.ralledor.sdk.common.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import com.ralledor.core.entities.ConnectPlatform
import com.ralledor.core.entities.GamePlayer
import com.ralledor.core.utils.PromiseInterface
import com.ralledor.core.utils.Rejectable
import com.ralledor.sdk.R
import com.ralledor.sdk.auth.bind.BindFragmentActivity
import com.ralledor.sdk.common.core.LanguageUtil
import com.ralledor.sdk.common.core.runtime.ActivityUtil
import kotlinx.coroutines.delay

internal class ShowConnectNoticeAction {
    @SuppressLint("InflateParams")
    suspend operator fun invoke() {
        // 延迟0.5秒
        delay(500)
        // The dialog belongs to whichever activity is in front after the delay, and the same
        // activity later hosts the bind flow.
        val activity: Activity = ActivityUtil.currentActivity

        // 创建自定义的布局视图
        val view: View = LayoutInflater.from(LanguageUtil.attachBaseContext(activity))
            .inflate(R.layout.bind_dialog_notice, null, false)

        // 使用自定义布局创建 AlertDialog
        val mAlert = AlertDialog.Builder(activity).create()
        (mAlert.window?.setBackgroundDrawableResource(android.R.color.transparent))
        // Zero spacing on every side lets the custom layout fill the transparent window.
        mAlert.setView(view, 0, 0, 0, 0)
        // Tapping outside does not dismiss the dialog, because that would close it without
        // settling the promise.
        mAlert.setCanceledOnTouchOutside(false)
        mAlert.setCancelable(false)
        mAlert.show()

        // 获取布局中的控件并添加事件监听器
        val commonBack: View = view.findViewById(R.id.common_back)
        // The layout's back control is hidden, leaving close, continue and link as the wired
        // on-screen controls.
        commonBack.visibility = View.GONE

        val commonClose: View = view.findViewById(R.id.common_close)
        commonClose.setOnClickListener{
            onCloseClicked(mAlert,it)
        }

        val continuePlay: AppCompatTextView = view.findViewById(R.id.continue_play)

        continuePlay.setOnClickListener{
            onContinueClicked(mAlert,it)
        }

        val immediateAssociation: View = view.findViewById(R.id.immediate_association)
        immediateAssociation.setOnClickListener {
            onImmediateAssociationClicked(mAlert,activity,it)
        }

    }

    companion object{
        private fun onCloseClicked(mAlert: AlertDialog,it: View){
            mAlert.dismiss()
            DialogUtil.connectNoticePromise?.reject(Throwable("User cancel"))
        }

        private fun onContinueClicked(mAlert: AlertDialog,it: View){
            mAlert.dismiss()
            DialogUtil.connectNoticePromise?.reject(Throwable("User selected continue"))
        }

        private fun onImmediateAssociationClicked(mAlert: AlertDialog,activity: Activity,it: View){
            mAlert.dismiss()
            // The promise stays pending after this dismiss until the bind promise reaches one of
            // the two callbacks below: success resolves it with Unit, failure rejects it with
            // "Connect fail".
            BindFragmentActivity.bind(activity, ConnectPlatform.ALL)
                .then(::onBindResolved)
                .otherwise(::onBindRejected)
        }

        private fun onBindResolved(rejectable: Rejectable,player: GamePlayer){
            DialogUtil.connectNoticePromise?.resolve(Unit)

        }

        private fun onBindRejected(pi:PromiseInterface<Unit>,e:Throwable){
            DialogUtil.connectNoticePromise?.reject(Throwable("Connect fail"))
        }
    }
}
