/*
 * Three lifecycle states, each built with a lowercase label string.
 */
package com.ralledor.core.utils

enum class PromiseState(value: String) {
    PENDING("pending"),
    FULFILLED("fulfilled"),
    REJECTED("rejected")
}
