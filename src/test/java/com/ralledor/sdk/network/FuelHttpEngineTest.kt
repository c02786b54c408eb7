/*
 * Sends requests through EngineInterfaceImpl's httpEngine, to BackendStandIn's
 * send-verification-code route and to a host that cannot resolve. sendCode wraps the callback API
 * in a Promise and waits on the main looper. The tests check three things: a data map goes out as
 * a JSON body unless a JSON_BODY entry replaces it, an unresolved host yields status -1 and turns
 * on DNS over HTTPS, and an error answer keeps its status and body.
 */
package com.ralledor.sdk.network

import com.ralledor.core.network.HttpMethod
import com.ralledor.core.network.RestfulHttpResponse
import com.ralledor.core.reasons.HttpErrorReason
import com.ralledor.core.utils.Promise
import com.ralledor.sdk.awaitOnMain
import com.ralledor.sdk.common.bridge.EngineInterfaceImpl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class FuelHttpEngineTest {
    private val backend = BackendStandIn().start()

    @After
    fun stop() = backend.stop()

    private fun sendCode(data: Map<String, Any?>): Promise<RestfulHttpResponse> {
        val answer = Promise<RestfulHttpResponse>()
        // The success and failure callbacks settle the promise; the method, an empty map, the data
        // and a 5000 timeout follow.
        EngineInterfaceImpl().httpEngine.requestAsync(
            "${backend.baseUrl}/api/v1.0/auth/send-verification-code",
            { answer.resolve(it) }, { answer.reject(it) }, HttpMethod.POST, emptyMap(), data, 5_000
        )
        // The promise is already settled on return, so callers can read result or attach otherwise
        // synchronously.
        answer.awaitOnMain()
        return answer
    }

    @Test
    fun sendsTheDataOrTheRawBodyAsJson() {
        assertEquals(200, sendCode(mapOf("email" to "a@example.com")).result!!.statusCode)
        assertNotNull(backend.issuedCode("a@example.com"))

        // When JSON_BODY is present, its raw string becomes the body and the other entries are
        // dropped: b@ gets a code, c@ does not.
        assertEquals(200, sendCode(mapOf("JSON_BODY" to """{"email":"b@example.com"}""", "email" to "c@example.com")).result!!.statusCode)
        assertNotNull(backend.issuedCode("b@example.com"))
        assertNull(backend.issuedCode("c@example.com"))
    }

    @Test
    fun aHostThatDoesNotResolveSwitchesLaterRequestsToDnsOverHttps() {
        var reason: Throwable? = null
        val answer = Promise<RestfulHttpResponse>()
        EngineInterfaceImpl().httpEngine.requestAsync(
            "http://nohost.invalid/api", { answer.resolve(it) }, { answer.reject(it) }, HttpMethod.GET, emptyMap(), emptyMap(), 5_000
        )
        answer.otherwise { reason = it }.awaitOnMain()
        try {
            // With no HTTP answer at all, the reason carries -1 as its status.
            assertEquals(-1, (reason as HttpErrorReason).statusCode)
            // isUseDOH is static, so the finally block resets the client to keep the next tests
            // off DNS over HTTPS.
            assertTrue(FuelHttpEngine.isUseDOH.get())
        } finally {
            // No request goes out through the resolver the code names.
            FuelHttpEngine.setHttpClient(false)
        }
    }

    @Test
    fun anErrorAnswerKeepsItsStatusAndBody() {
        var reason: Throwable? = null
        // An empty data map draws a 400 from the backend, and otherwise runs at once because
        // sendCode already waited.
        sendCode(emptyMap()).otherwise { reason = it }
        val error = reason as HttpErrorReason
        assertEquals(400, error.statusCode)
        assertTrue(error.body, error.body.contains("No email or phone"))
    }
}
