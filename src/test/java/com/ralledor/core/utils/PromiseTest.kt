/*
 * Exercises Promise's contract. A promise settles once, runs then and otherwise callbacks
 * registered before or after it settles, and passes a rejection down a chain past every then. A
 * returned PromiseInterface is flattened into the chain, and a throwing callback becomes a
 * rejection. takeDelegation and eventually forward either outcome, and a single settlement holds
 * when several threads race.
 */
package com.ralledor.core.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

class PromiseTest {
    private val failure = IllegalStateException("failed")

    @Test
    fun settlesOnceAndRunsCallbacksAddedBeforeAndAfter() {
        val promise = Promise<Int>()
        val seen = ArrayList<Any>()
        promise.then { seen.add(it) }
        assertEquals(PromiseState.PENDING, promise.state)
        promise.resolve(1)
        // The later resolve and reject are ignored, so seen gets 1, then 11 from the late then,
        // and the otherwise never runs.
        promise.resolve(2)
        promise.reject(failure)
        promise.then { seen.add(it + 10) }
        promise.otherwise { seen.add(it) }
        assertEquals(listOf<Any>(1, 11), seen)
        assertEquals(PromiseState.FULFILLED, promise.state)
        assertEquals(1, promise.result)
    }

    @Test
    fun rejectionPassesThroughThenToOtherwise() {
        val promise = Promise<Int>()
        var thenRan = false
        var caught: Throwable? = null
        // Both then forms are skipped on rejection, and the reason reaches the two-argument
        // otherwise at the end of the chain.
        promise.then { thenRan = true }.then { _, _ -> thenRan = true }.otherwise { _, reason -> caught = reason }
        promise.reject(failure)
        promise.resolve(1)
        assertEquals(false, thenRan)
        assertSame(failure, caught)
        assertEquals(PromiseState.REJECTED, promise.state)
        assertNull(promise.result)
    }

    @Test
    fun chainsValuesAndPromises() {
        val inner = Promise<String>()
        val chained = Promise.resolvedPromise(2)
            .then { it * 3 }
            .then<Int, PromiseInterface<String>> { _, value -> inner.then { "$it$value" } }
        assertEquals(PromiseState.PENDING, chained.state)
        inner.resolve("x")
        assertEquals("x6", chained.result)

        var caught: Throwable? = null
        Promise.resolvedPromise(1).then { Promise.rejectedPromise<Int>(failure) }.otherwise { caught = it }
        assertSame(failure, caught)
    }

    @Test
    fun callbackThrowingOrRejectingRejectsTheChain() {
        var thrown: Throwable? = null
        Promise.resolvedPromise(1).then { throw failure }.otherwise { thrown = it }
        assertSame(failure, thrown)

        // The two-argument then receives a handle that can reject, and rejecting through it wins
        // over the returned 5.
        val chained = Promise.resolvedPromise(1).then { rejectable, _ -> rejectable.reject(failure); 5 }
        assertEquals(PromiseState.REJECTED, chained.state)
    }

    @Test
    fun takeDelegationSettlesTheTargetEitherWay() {
        val source = Promise<Int>()
        val target = Promise<Int>()
        source.takeDelegation(target)
        source.resolve(4)
        assertEquals(4, target.result)

        val rejected = Promise<Int>()
        Promise.rejectedPromise<Int>(failure).takeDelegation(rejected)
        var caught: Throwable? = null
        rejected.otherwise { caught = it }
        assertSame(failure, caught)
    }

    @Test
    fun eventuallyRunsOnBothOutcomesAndPassesThemOn() {
        var runs = 0
        var value: Int? = null
        var caught: Throwable? = null
        Promise.resolvedPromise(7).eventually { runs++ }.then { value = it }
        Promise.rejectedPromise<Int>(failure).eventually { runs++ }.otherwise { caught = it }
        assertEquals(2, runs)
        assertEquals(7, value)
        assertSame(failure, caught)
    }

    @Test
    fun racingSettlersFulfilOrRejectOnce() {
        // Repeated so that different thread interleavings get a chance to occur.
        repeat(50) {
            val promise = Promise<Int>()
            val calls = AtomicInteger()
            promise.then { calls.incrementAndGet() }
            promise.otherwise { calls.incrementAndGet() }
            val start = CountDownLatch(1)
            // Four threads settle after the latch opens: even ones resolve and odd ones reject.
            // Only one outcome lands, so exactly one of then or otherwise adds 1, and each
            // thread's eventually adds 1, giving 1 + 4 = 5.
            val settlers = (0 until 4).map { i ->
                thread {
                    start.await()
                    if (i % 2 == 0) promise.resolve(i) else promise.reject(failure)
                    promise.eventually { calls.incrementAndGet() }
                }
            }
            start.countDown()
            settlers.forEach { it.join() }
            assertEquals(5, calls.get())
        }
    }
}
