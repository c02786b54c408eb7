package com.ralledor.core.network

import com.ralledor.core.utils.Waitable

/** Sends one HTTP request and answers through exactly one of the callbacks; the Waitable awaits it. */
interface RestfulHttpEngine {
    /** For POST, PUT and PATCH, data is the JSON body, or data["JSON_BODY"] (a String or ByteArray) the raw body. */
    fun requestAsync(
        uri: String,
        onSuccess: (RestfulHttpResponse) -> Unit,
        onError: (Throwable) -> Unit,
        method: HttpMethod,
        headers: Map<String, String>,
        data: Map<String, Any?>,
        timeoutInMillisecond: Long,
    ): Waitable
}
