package com.ralledor.sdk.widget

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.text.HtmlCompat
import com.ralledor.core.entities.AgreementType
import com.ralledor.sdk.NovaKit

/**
 * Agreement text whose links open the agreements. The content is HTML in which each link names
 * an [AgreementType], e.g. `<a href="PRIVACY_AGREEMENT">Privacy Policy</a>`; a click on it shows
 * that agreement through [NovaKit.showAgreement].
 */
class PolicyTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatTextView(context, attrs) {

    fun setContent(content: String) {
        val text = SpannableStringBuilder(HtmlCompat.fromHtml(content, HtmlCompat.FROM_HTML_MODE_LEGACY))
        for (link in text.getSpans(0, text.length, URLSpan::class.java)) {
            val type = AgreementType.valueOf(link.url)
            text.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) = NovaKit.showAgreement(type)
            }, text.getSpanStart(link), text.getSpanEnd(link), text.getSpanFlags(link))
            text.removeSpan(link)
        }
        setText(text)
        movementMethod = LinkMovementMethod.getInstance()
    }
}
