/*
 * Base for objects that can be waited on; await first awaits, in order, every Waitable this one
 * depends on.
 */
package com.ralledor.core.utils

import kotlin.jvm.Throws

abstract class Waitable(waitFor: Waitable? = null) {
    private val waitForList: MutableList<Waitable> by lazy { mutableListOf() }

    init {
        if (waitFor != null) {
            waitForList.add(waitFor)
        }
    }

    @Throws(InterruptedException::class)
    open fun await() {
        for (w in waitForList) {
            w.await()
        }
    }

    /**
     * Makes other depend on this one.
     */
    fun block(other: Waitable) {
        other.waitForList.add(this)
    }
}
