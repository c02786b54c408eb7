package com.ralledor.sdk.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import com.ralledor.sdk.R

/**
 * A text view drawn in the SDK's icon font (res/font/iconfont.ttf): the back and close marks of
 * the screens and dialogs.
 */
class IconFontTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatTextView(context, attrs) {
    init {
        typeface = ResourcesCompat.getFont(context, R.font.iconfont)
    }
}
