package com.ralledor.core.tasking

import com.ralledor.core.utils.Promise
import com.ralledor.core.utils.PromiseInterface

/** Runs the added tasks one after another when executed; a task's rejection stops the queue. */
class SequentialTaskQueue {
    private val tasks = ArrayList<() -> PromiseInterface<*>>()

    /** The returned promise settles as the task's own promise, once the queue has started the task. */
    fun <T> addAsyncTask(task: () -> PromiseInterface<T>): PromiseInterface<T> {
        val promise = Promise<T>()
        tasks.add { task().takeDelegation(promise) }
        return promise
    }

    /** Resolves when every task has resolved, or rejects with the first rejection. */
    fun execute(): PromiseInterface<Unit> {
        val done = Promise<Unit>()
        runFrom(0, done)
        return done
    }

    private fun runFrom(index: Int, done: Promise<Unit>) {
        if (index == tasks.size) return done.resolve(Unit)
        tasks[index]().then { runFrom(index + 1, done) }.otherwise { done.reject(it) }
    }
}
