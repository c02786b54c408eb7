/*
 * Formats timestamps for display and tracks named deadlines in the SDK's persistent storage.
 * String timestamps are parsed to Long and passed to the private formatter, which localizes with
 * the current activity, falls back to a fixed pattern, then to the raw number. saveFutureTime
 * stores an absolute millisecond deadline under a key that isFutureTimePassed later compares
 * against the clock.
 */
package com.ralledor.sdk.common.core.time

import android.text.format.DateFormat
import com.ralledor.core.logging.mdebug
import com.ralledor.sdk.common.bridge.AdapterUtil
import com.ralledor.sdk.common.core.runtime.ActivityUtil
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DateUtil {

    companion object {

        /**
         * Input that does not parse as a Long is returned unchanged instead of formatted.
         */
        fun formatTimestamp(timestamp: String): String { // Parse string to long
            return try {
                formatTimestamp(timestamp.toLong())
            } catch (ignored: Exception) {
                timestamp
            }
        }

        val currentDate: Date
            get() = Date(System.currentTimeMillis())

        fun isFutureTimePassed(name: String): Boolean {
            // An absent storage chain or a missing key both yield an empty string, which counts as
            // passed.
            val futureTimeMillisStr = AdapterUtil.sdkCore?.engine?.persistentStorage?.get(name) ?: ""
            mdebug("DateUtil -> isFutureTimePassed: $name, futureTimeMillis: $futureTimeMillisStr")

            if (futureTimeMillisStr.isEmpty()) return true // not saved before

            return try {
                val currentTimeMillis = System.currentTimeMillis()
                val futureTimeMillis = futureTimeMillisStr.toLong()
                currentTimeMillis >= futureTimeMillis
            } catch (e: NumberFormatException) {
                // A stored value that cannot be parsed is also treated as passed, so the caller
                // proceeds as if no deadline existed.
                true
            }
        }

        fun saveFutureTime(name: String, hoursLater: Int = 1) {
            // The saved value is an absolute instant, not a duration; for example, hoursLater 2
            // stores the current millis plus 7,200,000.
            val futureTimeMillis = hoursLater * 3600 * 1000L + System.currentTimeMillis() // hours in millis + currentMillis

            // Save the fixed future timestamp
            AdapterUtil.sdkCore?.engine?.persistentStorage?.set(name, futureTimeMillis.toString())
        }

        private fun formatTimestamp(timestamp: Long): String {
            // Values below this are treated as seconds and converted to millis
            val timestampInMillis =
                if (timestamp < 10000000000L) 1000 * timestamp else timestamp

            return try {
                val date = Date(timestampInMillis)

                // Localize date and time
                val currentActivity = ActivityUtil.currentActivity
                // Any exception while building or applying the localized formats switches to the
                // fixed-pattern fallback below.
                val dateFormat = DateFormat.getMediumDateFormat(currentActivity)
                val timeFormat = DateFormat.getTimeFormat(currentActivity)

                val localizedDate = dateFormat.format(date)
                val localizedTime = timeFormat.format(date)

                "$localizedDate $localizedTime"
            } catch (e: Exception) {
                try {
                    // Fallback to a fixed pattern in the default locale
                    val formatString = "yyyy-MM-dd HH:mm"
                    val defaultLocale = Locale.getDefault()
                    SimpleDateFormat(formatString, defaultLocale).format(Date(timestampInMillis))
                } catch (e2: Exception) {
                    // Last fallback
                    timestamp.toString()
                }
            }
        }
    }
}
