/*
 * Drives the real API service from ApiProvider against a MockWebServer listening on the port of
 * AppConfig.apiBaseUrl, so requests built from the configured base URL reach the local server.
 * Each test queues responses in the order the client consumes them, then reads the recorded
 * requests back in that same order with takeRequest. Setup turns mock mode off and stores a
 * session with access and refresh tokens, and teardown turns mock mode back on. The tests cover
 * the session headers, the error_code envelope, and a single token refresh after a 401.
 */
package com.peldavo.claw.common.network.api.real

import com.peldavo.claw.common.app.AppConfig
import com.peldavo.claw.common.network.api.ApiProvider
import com.peldavo.claw.features.auth.AuthState
import java.net.InetAddress
import java.net.URL
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RealApiServiceTest {
    private val server = MockWebServer()

    @Before
    fun setUp() {
        AppConfig.isMockMode = false
        AuthState.saveSession("access-1", "user_1", refreshToken = "refresh-1")
        // The port comes from apiBaseUrl, so the client reaches this server without any URL
        // change; if that port is already taken, setup fails.
        server.start(InetAddress.getByName("127.0.0.1"), URL(AppConfig.apiBaseUrl).port)
    }

    @After
    fun tearDown() {
        server.shutdown()
        AppConfig.isMockMode = true
    }

    /**
     * Builds the envelope the client parses, where error_code 0 means success; message is inserted
     * without escaping, so it must not contain quotes.
     */
    private fun envelope(data: String, code: Int = 0, message: String = "") =
        MockResponse().setBody("""{"error_code":$code,"error_message":"$message","data":$data}""")

    @Test
    fun callSendsTheSessionHeadersAndReadsTheEnvelope() = runBlocking {
        server.enqueue(envelope("""{"user_sig":"sig-1"}"""))
        assertEquals("sig-1", ApiProvider.apiService.getUserSig("user_1"))

        val request = server.takeRequest()
        assertEquals("/api/v1/users/usersig", request.path)
        assertEquals("""{"user_id":"user_1"}""", request.body.readUtf8())
        assertEquals("Bearer access-1", request.getHeader("Authorization"))
        assertEquals("access-1", request.getHeader("token"))
        // Traceparent has the W3C trace-context shape: version 00, a 32-hex trace id, a 16-hex
        // parent id and flags 01.
        assertTrue(request.getHeader("Traceparent")!!.matches(Regex("00-[0-9a-f]{32}-[0-9a-f]{16}-01")))
    }

    @Test
    fun errorEnvelopeFailsWithTheServerMessage() {
        server.enqueue(envelope("null", code = 10001, message = "用户不存在"))
        val failure = runCatching { runBlocking { ApiProvider.apiService.getUserSig("user_1") } }.exceptionOrNull()
        assertEquals("用户不存在", failure?.message)
    }

    @Test
    fun expiredTokenIsRefreshedOnceAndTheCallRetried() = runBlocking {
        // Three responses in consumption order: a 401 for the first call, then the refresh answer,
        // then the answer to the retried call.
        server.enqueue(MockResponse().setResponseCode(401))
        server.enqueue(envelope("""{"access_token":"access-2","refresh_token":"refresh-2"}"""))
        server.enqueue(envelope("""{"user_sig":"sig-2"}"""))

        assertEquals("sig-2", ApiProvider.apiService.getUserSig("user_1"))
        assertEquals("Bearer access-1", server.takeRequest().getHeader("Authorization"))
        val refresh = server.takeRequest()
        assertEquals("/api/v1/users/token/refresh", refresh.path)
        assertEquals("""{"refresh_token":"refresh-1"}""", refresh.body.readUtf8())
        assertEquals("Bearer access-2", server.takeRequest().getHeader("Authorization"))
        assertEquals("access-2", AuthState.accessToken())
        assertEquals("refresh-2", AuthState.refreshToken())
        assertEquals("user_1", AuthState.userId())
    }

    @Test
    fun aRefreshThatFailsOnTheServerKeepsTheSession() {
        server.enqueue(MockResponse().setResponseCode(401))
        server.enqueue(MockResponse().setResponseCode(503))

        // The 503 on refresh makes the whole call fail, yet the user id and the refresh token stay
        // exactly as setup stored them.
        assertTrue(runCatching { runBlocking { ApiProvider.apiService.getUserSig("user_1") } }.isFailure)
        server.takeRequest()
        assertEquals("/api/v1/users/token/refresh", server.takeRequest().path)
        assertEquals("user_1", AuthState.userId())
        assertEquals("refresh-1", AuthState.refreshToken())
    }
}
