/*
 * Pairs a loaded ad with the time it was created on the monotonic elapsed-realtime clock, plus a
 * flag that records whether callbacks are attached. Changes to the wall clock do not affect that
 * time.
 */
package com.ralledor.sdk.ads

import android.os.SystemClock

data class CachedAd<T>(
    val ad: T,
    val loadedAt: Long = SystemClock.elapsedRealtime(),
    var callbacksAttached: Boolean = false
)
