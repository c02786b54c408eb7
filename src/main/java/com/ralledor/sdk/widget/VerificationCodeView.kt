/*
 * Builds a horizontal row of a numeric code input and a send button whose click reads the linked
 * email field, asks the SDK core to send a code of the layout's type and disables the button for a
 * one-minute countdown. setEmailView must be called before a click can send anything; until then a
 * click only shows the invalid-email toast. A failed send stops the countdown early and re-enables
 * the button.
 */
package com.ralledor.sdk.widget

import android.content.Context
import android.os.CountDownTimer
import android.text.InputType
import android.util.AttributeSet
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.ralledor.core.entities.VerificationCodeType
import com.ralledor.sdk.R
import com.ralledor.sdk.common.bridge.AdapterUtil
import com.ralledor.sdk.common.ui.ToastUtil

/**
 * The e-mailed verification code of the email screens: an input for the code and a button that
 * sends a code to the address typed in the linked email field, then counts down a minute before
 * it can send again. What the code is for comes from the layout's `codeType` (login or bind).
 */
class VerificationCodeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {
    private val input = EditText(context)
    private val send = Button(context)
    private val codeType: VerificationCodeType
    private var emailView: EditText? = null
    private var countdown: CountDownTimer? = null

    val verificationCode: String
        get() = input.text.toString()

    init {
        orientation = HORIZONTAL
        val styled = context.obtainStyledAttributes(attrs, R.styleable.VerificationCodeView)
        // The codeType attribute is an index into VerificationCodeType's entries, defaulting to
        // the first; a value past the last entry throws here during inflation.
        codeType = VerificationCodeType.entries[styled.getInt(R.styleable.VerificationCodeView_codeType, 0)]
        styled.recycle()
        input.setHint(R.string.verification_code_hint)
        input.inputType = InputType.TYPE_CLASS_NUMBER
        send.setText(R.string.send_code)
        send.setBackgroundResource(R.drawable.ui_button_positive)
        send.setTextColor(context.getColor(R.color.ui_on_primary))
        send.setOnClickListener { sendCode() }
        // Zero width with weight 1 lets the input take all the width the button leaves.
        addView(input, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(send, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    fun setEmailView(view: EditText) {
        emailView = view
    }

    private fun sendCode() {
        val email = emailView?.text?.trim()?.toString() ?: ""
        if (email.isEmpty()) {
            ToastUtil.showL(R.string.toast_invalide_email)
            return
        }
        // With no SDK core the click does nothing: no toast and no countdown.
        val core = AdapterUtil.sdkCore ?: return
        // Started before the request, so the disabled button blocks further sends while it is
        // pending.
        startCountdown()
        core.sendVerificationCode(email, codeType).otherwise { reason ->
            post { stopCountdown() }
            ToastUtil.showS(reason.message ?: "")
        }
    }

    private fun startCountdown() {
        send.isEnabled = false
        countdown = object : CountDownTimer(60_000, 1_000) {
            override fun onTick(millisUntilFinished: Long) {
                // Rounds the seconds up: 59,990 ms left shows 60 and 500 ms left shows 1.
                send.text = context.getString(R.string.code_countdown, (millisUntilFinished + 999) / 1000)
            }

            override fun onFinish() = stopCountdown()
        }.start()
    }

    private fun stopCountdown() {
        countdown?.cancel()
        countdown = null
        send.isEnabled = true
        send.setText(R.string.send_code)
    }

    override fun onDetachedFromWindow() {
        countdown?.cancel()
        super.onDetachedFromWindow()
    }
}
