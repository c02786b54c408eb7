package com.ralledor.sdk.common.ui

import com.ralledor.core.utils.Promise
import com.ralledor.sdk.R
import com.ralledor.sdk.common.core.runtime.ActivityUtil

import kotlinx.coroutines.delay

/**
 * Age Signals Dialog
 */
internal object AgeSignalsDialog {
    /**
     * Shows the age signals dialog for the specified error code.
     *
     * @param errorCode The error code from the age signals result.
     * @param errorMessage Text inserted into the availability message.
     * @param promise The promise to resolve when the user confirms the dialog.
     */
    suspend fun show(errorCode: Int, errorMessage: String, promise: Promise<Unit>) {
        // The current activity is looked up only after this 200 ms pause, not when show is called.
        delay(200)

        val activity = ActivityUtil.currentActivity
        val context = DialogUtil.getDialogContext(activity)

        // Determine the message based on error code
        val message = when (errorCode) {
            // Only code 1 inserts errorMessage into the text; every other code ignores it.
            1 -> {
                context.getString(R.string.age_signals_will_available, errorMessage)
            }

            2, 3, 4 -> {
                context.getString(R.string.age_signals_supervised)
            }

            5 -> {
                context.getString(R.string.age_signals_not_fetch_from_store)
            }

            6 -> {
                context.getString(R.string.age_signals_too_low)
            }

            else -> {
                // Any code not listed, including 0 and negative values, gets the service error
                // text, e.g. code 7 shows that text followed by " (7)".
                context.getString(R.string.age_signals_google_service_error)
            }
        }

        // Show dialog with error code
        val fullMessage = "$message (${errorCode})"

        // Only the positive callback here resolves the promise.
        DialogUtil.showCommonDialog(
            title = context.getString(R.string.prompt),
            content = fullMessage,
            positiveText = context.getString(R.string.unfrozen_button_text),
            negativeText = "",
            positive = { promise.resolve(Unit) },
            cancelOnTouch = true
        )
    }
}
