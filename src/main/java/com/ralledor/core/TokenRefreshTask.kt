package com.ralledor.core

/**
 * Passes the fixed string "token-refresh" to the PayloadCode constructor.
 */
internal class TokenRefreshTask(token: String) : PayloadCode("token-refresh")
