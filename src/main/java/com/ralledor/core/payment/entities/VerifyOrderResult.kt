package com.ralledor.core.payment.entities

/**
 * The server's answer on a store purchase: its VerifyStatus, whether the revenue is to be
 * reported, and whether it was a test purchase.
 */
data class VerifyOrderResult(
    val verifyStatus: VerifyStatus,
    val isReport: Boolean = false,
    val isTest: Boolean = false,
)
