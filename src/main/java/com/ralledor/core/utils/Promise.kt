/*
 * Implements a settle-once promise: settle records the outcome under a lock and hands it to every
 * handler that whenSettled queued, while a handler added after settling runs at once. then,
 * otherwise, eventually and takeDelegation all build on whenSettled. then and passOn each make a
 * fresh promise, so a chain passes its outcome down one link at a time.
 */
package com.ralledor.core.utils

import com.ralledor.core.FulfillmentResult
import com.ralledor.core.PromiseResult
import com.ralledor.core.RejectionResult

/** A promise that its owner settles once through resolve or reject; later calls are ignored. Thread-safe. */
class Promise<T> : PromiseInterface<T>, Rejectable {
    private val lock = Any()

    /**
     * Volatile so state and result see the latest outcome without taking the lock.
     */
    @Volatile
    private var outcome: PromiseResult<T>? = null
    /**
     * Handlers queued before settling; settle empties the list, so each runs at most once.
     */
    private val waiting = ArrayList<(PromiseResult<T>) -> Unit>()

    override val state: PromiseState
        get() = when (outcome) {
            null -> PromiseState.PENDING
            is FulfillmentResult -> PromiseState.FULFILLED
            is RejectionResult -> PromiseState.REJECTED
        }

    override val result: T?
        get() = (outcome as? FulfillmentResult<T>)?.value

    fun resolve(value: T) = settle(FulfillmentResult(value))

    override fun reject(reason: Throwable) = settle(RejectionResult(reason))

    private fun settle(settled: PromiseResult<T>) {
        // The handlers are copied and cleared inside the lock but run outside it, so no handler
        // runs while the lock is held.
        val handlers = synchronized(lock) {
            // A second resolve or reject returns here and keeps the first outcome.
            if (outcome != null) return
            outcome = settled
            waiting.toList().also { waiting.clear() }
        }
        handlers.forEach { it(settled) }
    }

    private fun whenSettled(handler: (PromiseResult<T>) -> Unit) {
        // Reading outcome and queuing the handler happen under one lock, so a settle between the
        // two cannot leave the handler unrun.
        val settled = synchronized(lock) { outcome.also { if (it == null) waiting.add(handler) } }
        if (settled != null) handler(settled)
    }

    // A callback's value settles this promise, or this promise follows it when it is itself a promise.
    @Suppress("UNCHECKED_CAST")
    private fun settleWith(value: Any?) {
        if (value is PromiseInterface<*>) (value as PromiseInterface<T>).takeDelegation(this) else resolve(value as T)
    }

    override fun <R> then(onFulfilled: (T) -> R): PromiseInterface<R> = then { _, value -> onFulfilled(value) }

    override fun <R> then(onFulfilled: (Rejectable, T) -> R): PromiseInterface<R> {
        val next = Promise<R>()
        // A rejection skips onFulfilled and passes its reason straight to next.
        whenSettled { settled ->
            when (settled) {
                is FulfillmentResult -> try {
                    // The callback gets next as a Rejectable; if it rejects next and then returns,
                    // settleWith calls resolve, which is ignored because next has already settled.
                    next.settleWith(onFulfilled(next, settled.value))
                } catch (e: Throwable) {
                    // Anything the callback throws rejects next instead of escaping to the thread
                    // that settled this promise.
                    next.reject(e)
                }
                is RejectionResult -> next.reject(settled.reason)
            }
        }
        return next
    }

    override fun otherwise(onRejected: (Throwable) -> Unit): PromiseInterface<T> = otherwise { _, reason -> onRejected(reason) }

    /**
     * The callback is handed this promise, not the one returned.
     */
    override fun otherwise(onRejected: (PromiseInterface<T>, Throwable) -> Unit): PromiseInterface<T> =
        passOn { if (it is RejectionResult) onRejected(this, it.reason) }

    override fun eventually(onSettled: () -> Unit): PromiseInterface<T> = passOn { onSettled() }

    // A promise that settles as this one once [block] has run, or with what the block throws.
    private fun passOn(block: (PromiseResult<T>) -> Unit): PromiseInterface<T> {
        val next = Promise<T>()
        whenSettled { settled ->
            try {
                block(settled)
                // next takes the same outcome after the block, so a rejection seen by otherwise
                // still rejects further down the chain.
                next.settle(settled)
            } catch (e: Throwable) {
                next.reject(e)
            }
        }
        return next
    }

    /**
     * Returns this rather than target, so callers keep chaining on the source promise.
     */
    override fun takeDelegation(target: Promise<in T>): PromiseInterface<T> {
        whenSettled { settled ->
            when (settled) {
                is FulfillmentResult -> target.resolve(settled.value)
                is RejectionResult -> target.reject(settled.reason)
            }
        }
        return this
    }

    companion object {
        /**
         * Already fulfilled, so a then added later runs at once on the caller's thread.
         */
        fun <T> resolvedPromise(value: T): Promise<T> = Promise<T>().apply { resolve(value) }

        fun <T> rejectedPromise(reason: Throwable): Promise<T> = Promise<T>().apply { reject(reason) }
    }
}

/** then with the input type named too, as in then<JsonElement, Unit> { _, json -> }. */
fun <In, Out> PromiseInterface<In>.then(onFulfilled: (Rejectable, In) -> Out): PromiseInterface<Out> = then<Out>(onFulfilled)
