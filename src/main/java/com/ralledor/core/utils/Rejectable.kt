/*
 * Contract for objects that can be failed with a Throwable reason.
 */
package com.ralledor.core.utils

interface Rejectable {
    fun reject(reason: Throwable)
}
