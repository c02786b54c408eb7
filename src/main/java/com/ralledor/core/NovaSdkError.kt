/*
 * Error with a message, numeric code and extra info string.
 */
package com.ralledor.core

class NovaSdkError(
    override val message: String,
    val code: Int,
    val extraInfo: String,
) : Error(message)
