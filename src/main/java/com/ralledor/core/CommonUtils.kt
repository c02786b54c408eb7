/*
 * Stateless helpers for reading the current time, URL-encoding text as UTF-8 and finding the start
 * of the local calendar day.
 */
package com.ralledor.core

import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.time.Instant
import java.time.ZoneId

object CommonUtils {
	fun currentTimeMillis(): Long = System.currentTimeMillis()

	fun nowSeconds(): Int = (System.currentTimeMillis() / 1000).toInt()

	fun urlEncode(url: String): String {
		if (url.isEmpty()) return ""
		return try {
			URLEncoder.encode(url, "UTF-8")
		} catch (e: UnsupportedEncodingException) {
			e.printStackTrace()
			""
		}
	}

	/**
	 * Uses the device's default zone: an afternoon epoch second maps to that local date's
	 * midnight, so the result shifts if the zone changes.
	 */
	fun startOfDayEpoch(epochSecond: Long): Long {
		val zoneId = ZoneId.systemDefault()
		return Instant.ofEpochSecond(epochSecond)
			.atZone(zoneId)
			.toLocalDate()
			.atStartOfDay(zoneId)
			.toEpochSecond()
	}
}
