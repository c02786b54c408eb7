package com.ralledor.sdk.network.doh

import com.github.kittinunf.fuel.core.Client
import com.github.kittinunf.fuel.core.Headers
import com.github.kittinunf.fuel.core.Method
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.requests.DefaultBody
import java.io.ByteArrayInputStream
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Fuel's client that sends each request through the given OkHttpClient, so that the client's DNS
 * (plain or DNS over HTTPS) resolves the host. The request's timeouts and redirect option apply.
 */
class FuelOkHttpClient(private val client: OkHttpClient) : Client {

    override fun executeRequest(request: Request): Response {
        val options = request.executionOptions
        val call = client.newBuilder()
            .connectTimeout(options.timeoutInMillisecond.toLong(), TimeUnit.MILLISECONDS)
            .readTimeout(options.timeoutReadInMillisecond.toLong(), TimeUnit.MILLISECONDS)
            .followRedirects(options.allowRedirects ?: true)
            .build()
            .newCall(toOkHttpRequest(request))
        call.execute().use { response ->
            val bytes = response.body.bytes()
            return Response(
                url = request.url,
                statusCode = response.code,
                responseMessage = response.message,
                headers = Headers.from(response.headers.toMultimap()),
                contentLength = bytes.size.toLong(),
                body = DefaultBody.from({ ByteArrayInputStream(bytes) }, { bytes.size.toLong() })
            )
        }
    }

    override suspend fun awaitRequest(request: Request): Response = executeRequest(request)

    private fun toOkHttpRequest(request: Request): okhttp3.Request {
        val builder = okhttp3.Request.Builder().url(request.url)
        for ((name, values) in request.headers) {
            for (value in values) builder.addHeader(name, value)
        }
        // GET and HEAD carry no body; the other methods send the Fuel body, which may be empty.
        val body = if (request.method == Method.GET || request.method == Method.HEAD) {
            null
        } else {
            request.body.toByteArray()
                .toRequestBody(request.header("Content-Type").lastOrNull()?.toMediaTypeOrNull())
        }
        return builder.method(request.method.value, body).build()
    }
}
