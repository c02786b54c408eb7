/*
 * Runs a callback only on the first call. compareAndSet lets exactly one caller flip the shared
 * flag, even across threads, and only that caller invokes the callback.
 */
package com.ralledor.sdk.common.core.runtime

import java.util.concurrent.atomic.AtomicBoolean

object AppForegroundTracker {
    private val hasEnteredForeground = AtomicBoolean(false)

    fun markForegroundIfFirstTime(onFirstEnter: () -> Unit) {
        if (hasEnteredForeground.compareAndSet(false, true)) {
            onFirstEnter.invoke()
        }
    }
}
