package com.ralledor.core.utils

import java.util.Timer
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.timer

/**
 * The TimerEngine on a JVM Timer: every task given to event runs once a second on the timer's daemon thread,
 * from the first event on, while the engine is not suspended; cancel drops the tasks and stops the thread.
 */
class JvmTimerEngine : TimerEngine {
    private val tasks = CopyOnWriteArrayList<() -> Unit>()
    private var ticker: Timer? = null
    private var suspended = false

    @Synchronized
    override fun event(task: () -> Unit) {
        tasks.add(task)
        if (!suspended) start()
    }

    @Synchronized
    override fun suspend() {
        suspended = true
        stop()
    }

    @Synchronized
    override fun resume() {
        suspended = false
        if (tasks.isNotEmpty()) start()
    }

    @Synchronized
    override fun cancel() {
        tasks.clear()
        stop()
    }

    private fun start() {
        if (ticker == null) {
            // A task that throws is skipped for that tick, so it cannot end the timer thread.
            ticker = timer("JvmTimerEngine", daemon = true, initialDelay = PERIOD_MS, period = PERIOD_MS) {
                tasks.forEach { runCatching(it) }
            }
        }
    }

    private fun stop() {
        ticker?.cancel()
        ticker = null
    }

    private companion object {
        const val PERIOD_MS = 1000L
    }
}
