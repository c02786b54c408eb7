package com.ralledor.sdk.network.doh

import com.ralledor.core.logging.mdebug
import okhttp3.Interceptor
import okhttp3.Response

/** Logs each request sent through the DNS-over-HTTPS client and the status it got back. */
class DohProviderInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        mdebug("DoH -> request: ${request.method} ${request.url}")
        val response = chain.proceed(request)
        mdebug("DoH -> response: ${response.code} ${request.url}")
        return response
    }
}
