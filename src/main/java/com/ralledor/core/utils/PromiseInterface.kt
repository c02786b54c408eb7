package com.ralledor.core.utils

/**
 * A value that arrives later. Callbacks run once, on the thread that settles the promise, or at once on the
 * caller's thread when it has already settled.
 */
interface PromiseInterface<out T> {
    val state: PromiseState

    /** The value once fulfilled, else null. */
    val result: T?

    /**
     * Runs [onFulfilled] with the value. The returned promise settles with what it returns (following it when
     * that is a promise), with what it throws, or with this promise's rejection.
     */
    fun <R> then(onFulfilled: (T) -> R): PromiseInterface<R>

    /** As then, with the returned promise as a Rejectable that the callback may reject. */
    fun <R> then(onFulfilled: (Rejectable, T) -> R): PromiseInterface<R>

    /** Runs [onRejected] with the reason; the returned promise settles as this one, or with what it throws. */
    fun otherwise(onRejected: (Throwable) -> Unit): PromiseInterface<T>

    fun otherwise(onRejected: (PromiseInterface<T>, Throwable) -> Unit): PromiseInterface<T>

    /** Runs [onSettled] on either outcome; the returned promise settles as this one, or with what it throws. */
    fun eventually(onSettled: () -> Unit): PromiseInterface<T>

    /** Settles [target] as this promise settles. */
    fun takeDelegation(target: Promise<in T>): PromiseInterface<T>
}
