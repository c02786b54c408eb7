/*
 * A payload-code task named "token-refresh" that carries one token string.
 */
package com.ralledor.core

internal class TokenRefreshTask(val token: String) : PayloadCode("token-refresh")
