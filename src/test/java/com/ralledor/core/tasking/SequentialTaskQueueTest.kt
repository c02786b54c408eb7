/*
 * Checks that SequentialTaskQueue runs its tasks one after another. A task starts only after the
 * previous task's promise fulfils, a then on addAsyncTask receives that task's value, and the
 * first rejection stops the queue and rejects the promise that execute returns.
 */
package com.ralledor.core.tasking

import com.ralledor.core.utils.Promise
import com.ralledor.core.utils.PromiseState
import org.junit.Assert.assertEquals
import org.junit.Test

class SequentialTaskQueueTest {
    @Test
    fun runsTasksInTurnAndStopsAtARejection() {
        val started = ArrayList<String>()
        val first = Promise<Int>()
        val queue = SequentialTaskQueue()
        val results = ArrayList<Int>()
        queue.addAsyncTask { started.add("a"); first }.then { results.add(it) }
        queue.addAsyncTask { started.add("b"); Promise.rejectedPromise<Int>(IllegalStateException()) }
        queue.addAsyncTask { started.add("c"); Promise.resolvedPromise(3) }
        val done = queue.execute()
        // execute starts only task a, and b waits because first is still pending.
        assertEquals(listOf("a"), started)
        first.resolve(1)
        // Resolving first runs b inside the resolve call, and b's rejection stops the queue before
        // c starts.
        assertEquals(listOf("a", "b"), started)
        assertEquals(listOf(1), results)
        assertEquals(PromiseState.REJECTED, done.state)
    }
}
