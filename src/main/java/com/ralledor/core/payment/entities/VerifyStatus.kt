package com.ralledor.core.payment.entities

/**
 * The server's check of a store purchase; PENDING means it could not decide yet.
 */
enum class VerifyStatus {
    SUCCESS,
    FAILED,
    PENDING
}
