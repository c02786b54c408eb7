/*
 * An HTTP answer: its status code and its body as text.
 */
package com.ralledor.core.network

class RestfulHttpResponse(
    val statusCode: Int,
    val body: String,
)
