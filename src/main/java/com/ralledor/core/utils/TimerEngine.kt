/*
 * Contract that takes a task and lets callers suspend, resume or cancel it.
 */
package com.ralledor.core.utils

interface TimerEngine {
    fun event(task: () -> Unit)

    fun suspend()

    fun resume()

    fun cancel()
}
