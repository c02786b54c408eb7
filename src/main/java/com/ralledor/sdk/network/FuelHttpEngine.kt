/*
 * Sends REST calls through the Fuel HTTP library and reports each outcome through success or error
 * callbacks. The process-wide Fuel client is installed once, by the first engine created, and is
 * either a plain OkHttp client or a DOH one. requestAsync is the interface entry point: it builds
 * the request, attaches a body for POST, PUT and PATCH, and converts failures into HttpErrorReason
 * values. When a failure looks like a DNS lookup error, it switches the shared client to DOH, so
 * later requests from every engine use that route.
 */
package com.ralledor.sdk.network

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.core.Method
import com.github.kittinunf.fuel.core.requests.CancellableRequest
import com.google.gson.Gson
import com.ralledor.core.logging.merror
import com.ralledor.core.network.HttpMethod
import com.ralledor.core.network.RestfulHttpEngine
import com.ralledor.core.network.RestfulHttpResponse
import com.ralledor.core.reasons.HttpErrorReason
import com.ralledor.core.utils.Waitable
import com.ralledor.sdk.network.doh.FuelOkHttpClient
import okhttp3.OkHttpClient
import java.io.IOException
import java.net.UnknownHostException
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.SSLHandshakeException

internal class FuelHttpEngine : RestfulHttpEngine {

    init {
        // compareAndSet lets only the first instance install a client, so creating another engine
        // never overwrites a switch to DOH made earlier by setHttpClient.
        if (initialized.compareAndSet(false, true)) {
            // 根据是否为DOH线路设置配置
            setHttpClient(isUseDOH.get())
        }
    }

    companion object {
        // 保证客户端只初始化一次
        private val initialized = AtomicBoolean(false)

        /**
         * Picks the OkHttp client that matches the flag, records the flag, and installs the client
         * on FuelManager.instance, which every Fuel request in the process shares.
         */
        fun setHttpClient(isUseDOH: Boolean): OkHttpClient {
            val client = if (isUseDOH) {
                OkHttpProvider.dohClient
            } else {
                OkHttpProvider.normalClient
            }
            // The flag is set before the client is swapped, so a request finishing in between can
            // log the new flag while still using the old client.
            this.isUseDOH.set(isUseDOH)
            FuelManager.instance.client = FuelOkHttpClient(client)
            return client
        }

        // true:表示使用DOH， false：表示不使用DOH
        val isUseDOH = AtomicBoolean(false)
    }

    /**
     * 检测是否为 DNS 解析错误
     */
    private fun isDnsResolutionError(error: Throwable): Boolean {
        // 直接检查异常类型 (Fuel hands it on as the cause of its FuelError, which may wrap another)
        if (generateSequence(error) { it.cause }.any { it is UnknownHostException }) {
            return true
        }
        // 检查 SSL 异常消息
        if (error is SSLHandshakeException) {
            // An SSL handshake failure counts as a DNS error only when its message holds this
            // exact, case-sensitive phrase. It never falls through to the looser message checks
            // below.
            return error.message?.contains("Unable to resolve host") == true
        }
        // 检查错误消息
        val errorMessage = error.message.orEmpty()
        // These are case-insensitive substring tests, so a message such as "getaddrinfo ENOTFOUND"
        // or "unknownhost" is also treated as a DNS failure.
        return errorMessage.contains("Unable to resolve host", ignoreCase = true) ||
                errorMessage.contains("UnknownHost", ignoreCase = true) ||
                errorMessage.contains("ENOTFOUND", ignoreCase = true) ||
                errorMessage.contains("No address associated with hostname", ignoreCase = true) ||
                errorMessage.contains("Host is unresolved", ignoreCase = true)
    }

    fun get(
        uri: String,
        onSuccess: (RestfulHttpResponse) -> Unit,
        onError: (Throwable) -> Unit,
        method: HttpMethod,
        headers: Map<String, String>,
        data: Map<String, Any?>,
        timeoutInMillisecond: Long
    ): CancellableRequest {
        val request = Fuel.get(uri).header("Content-Type", "application/json")

        // The timeout is narrowed to Int, so a value above Int.MAX_VALUE wraps around instead of
        // being clamped.
        request.timeout(timeoutInMillisecond.toInt())
        // Caller headers are applied after the default Content-Type, so a map entry with that key
        // replaces the default value.
        for ((key, value) in headers) {
            request.set(key, value)
        }
        return request.response { _, response, result ->
            val (_, error) = result
            val body = response.body().asString("text/plain")
            // On failure, the error carries the server's body text when there is one; otherwise it
            // carries Fuel's error message. The status code is not passed on.
            if (error != null) {
                if (response.body().isEmpty()) {
                    onError(Throwable(error.message))
                } else {
                    onError(
                        Throwable(
                            body
                        )
                    )
                }
            } else {

                onSuccess(
                    RestfulHttpResponse(
                        statusCode = response.statusCode,
                        body = body
                    )
                )

            }
        }
    }

    fun post(
        uri: String,
        onSuccess: (RestfulHttpResponse) -> Unit,
        onError: (Throwable) -> Unit,
        method: HttpMethod,
        headers: Map<String, String>,
        data: Map<String, Any?>,
        timeoutInMillisecond: Long
    ): CancellableRequest {
        // The whole data map is sent as a JSON object. For example, mapOf("a" to 1) becomes
        // {"a":1}.
        val json = Gson().toJson(data)
        val request =
            Fuel.post(uri).header("Content-Type", "application/json")
        request.body(json)
        request.timeout(timeoutInMillisecond.toInt())
        for ((key, value) in headers) {
            request.set(key, value)
        }
        // 异步执行请求，不等待请求完成
        return request.response { _, response, result ->
            val (_, error) = result
            val body = response.body().asString("text/plain")

            if (error != null) {
                if (response.body().isEmpty()) {
                    onError(Throwable(error.message))
                } else {
                    onError(
                        Throwable(
                            body
                        )
                    )
                }

            } else {
                onSuccess(
                    RestfulHttpResponse(
                        statusCode = response.statusCode,
                        body = body
                    )
                )

            }
        }
    }

    override fun requestAsync(
        uri: String,
        onSuccess: (RestfulHttpResponse) -> Unit,
        onError: (Throwable) -> Unit,
        method: HttpMethod,
        headers: Map<String, String>,
        data: Map<String, Any?>,
        timeoutInMillisecond: Long
    ): Waitable {
        // The HttpMethod name must match a Fuel Method constant, or valueOf throws
        // IllegalArgumentException before any request is made.
        val request = Fuel.request(Method.valueOf(method.toString()), uri, null)
        request.timeout(timeoutInMillisecond.toInt())
        for ((key, value) in headers) {
            request.set(key, value)
        }
        // 根据请求方法设置请求体
        if (method == HttpMethod.POST || method == HttpMethod.PUT || method == HttpMethod.PATCH) {
            // A JSON_BODY entry is sent as-is instead of serializing the map. Any value other than
            // ByteArray or String, including null, produces an empty body, and this branch sets no
            // Content-Type itself.
            if (data.containsKey("JSON_BODY")) {
                // 直接使用原始JSON数据作为请求体，避免二次转换
                val jsonData = data["JSON_BODY"]
                when (jsonData) {
                    is ByteArray -> {
                        request.body(jsonData)
                    }
                    is String -> {
                        request.body(jsonData)
                    }
                    else -> {
                        request.body("")
                    }
                }
            } else {
                // 没有JSON_BODY时，将data序列化为JSON作为请求体
                request.set("Content-Type", "application/json")
                // Without JSON_BODY, the full map is serialized, so null values and nested maps go
                // through Gson's default rules.
                try {
                    val json = Gson().toJson(data)
                    request.body(json)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
        // 异步执行请求，不等待请求完成
        val future = request.response { _, response, result ->
            val (_, error) = result
            // The body is read before the error is checked, so both success and failure results
            // carry the response text.
            val body = response.body().asString("text/plain")

            if (error != null) {
                // A DNS failure is reported with statusCode -1 because no HTTP response arrived.
                // The message records whether DOH was already in use.
                if (isDnsResolutionError(error)) {
                    merror("HttpErrorReason -> DNS resolution error: ${error.message}")
                    onError(
                        HttpErrorReason(
                            statusCode = -1,
                            errorMessage = "DNS resolution error: ${error.message},isUseDOH:${isUseDOH.get()}",
                            body = body
                        )
                    )

                    // 后续的请求都使用DOH
                    if (!isUseDOH.get()) {
                        // The switch happens after onError returns, so the failing request is not
                        // retried; only later requests use the DOH client.
                        setHttpClient(true)
                        merror("FuelHttpEngine -> Start change to DOH client -> isUseDOH: ${isUseDOH.get()}")
                    }
                } else {
                    // For other failures, the real response status code is kept, and the DOH flag
                    // is appended to the message to help with diagnosis.
                    merror("HttpErrorReason -> isUseDOH: ${isUseDOH.get()} -> response.statusCode: ${response.statusCode}, message:${
                        error.message
                    }， body:$body")
                    onError(
                        HttpErrorReason(
                            statusCode = response.statusCode,
                            errorMessage = (error.message ?: "") + ",isUseDOH:${isUseDOH.get()}",
                            body = body
                        )
                    )
                }

            } else {
                onSuccess(
                    RestfulHttpResponse(
                        statusCode = response.statusCode,
                        body = body
                    )
                )
            }
        }
        // The returned Waitable wraps Fuel's cancellable request, so the caller decides whether to
        // block on it.
        return FuelBlockingHelper(future)
    }
}
