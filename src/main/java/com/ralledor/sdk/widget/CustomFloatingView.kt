package com.ralledor.sdk.widget

import android.app.Activity
import android.graphics.Point
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.ralledor.sdk.R

/**
 * The age-limit badge: an icon laid over an activity's content at a point, which one instance
 * moves to whichever activity it is shown on next.
 */
class CustomFloatingView {
    private var view: ImageView? = null

    /**
     * Shows the badge over [activity] with its top-left corner at [initialPoint] (pixels), on the
     * activity's UI thread whichever thread asks.
     */
    fun show(activity: Activity, initialPoint: Point) {
        activity.runOnUiThread {
            dismiss()
            val badge = ImageView(activity)
            badge.setImageResource(R.drawable.d_float_icon)
            val params = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            params.leftMargin = initialPoint.x
            params.topMargin = initialPoint.y
            activity.findViewById<ViewGroup>(android.R.id.content).addView(badge, params)
            view = badge
        }
    }

    /** Takes the badge away, if it is shown. */
    fun dismiss() {
        val badge = view ?: return
        view = null
        badge.post { (badge.parent as? ViewGroup)?.removeView(badge) }
    }
}
