/*
 * Logs one tracking event per use-time level in a range, caps levels at 12, and stores the capped
 * end under "ol_lv_max".
 */
package com.ralledor.core

import com.ralledor.core.tracking.TrackingKit

internal class UseTimeReporter(
	private val tracker: TrackingKit
) {
	private val store = GlobalState.getStore()

	fun reportDailyUseTime(from: Int, to: Int) {
		// Levels are capped at 12
		val end = if (to > 12) 12 else to

		if (from > end) {
			return
		}

		if (from > 12) {
			return
		}

		for (lv in from..end) {
			tracker.logEvent("sdkDeviceDailyUseTime_$lv")
		}

		// For example, from 3 to 20 logs levels 3 through 12 and stores "12".
		store.put("ol_lv_max", end.toString())
	}
}
