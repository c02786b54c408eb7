/*
 * Why a purchase stopped after the store took the payment; the payment handler asks the player
 * whether to retry.
 */
package com.ralledor.core.payment.reasons

/** The server did not confirm the purchase. */
class VerifyOrderFailReason(message: String) : Throwable(message)

/** The server has not reported the goods delivered. */
class CheckDeliveryResultFailReason(message: String) : Throwable(message)
