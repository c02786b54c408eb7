/*
 * Whether a share succeeded or failed, as ShareResult carries it.
 */
package com.ralledor.core.entities

enum class ShareStatus {
    SUCCESS,
    FAILURE
}
