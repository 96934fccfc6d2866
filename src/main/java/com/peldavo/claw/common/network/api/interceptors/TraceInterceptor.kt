/*
 * Ensures each request carries a W3C traceparent header before it moves on down the OkHttp chain.
 * A request that already has a non-blank Traceparent passes through unchanged. Otherwise a new
 * value is built from random trace and parent IDs.
 */
package com.peldavo.claw.common.network.api.interceptors

import java.security.SecureRandom
import okhttp3.Interceptor
import okhttp3.Response

/**
 * 链路追踪拦截器。
 *
 * 业务方未显式携带 `Traceparent` 时，自动生成并注入 W3C `traceparent`。
 */
class TraceInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // OkHttp matches header names case-insensitively, so a lowercase traceparent set by a
        // caller also counts.
        val hasTraceparent = !request.header(HEADER_TRACEPARENT).orEmpty().trim().isBlank()
        if (hasTraceparent) {
            return chain.proceed(request)
        }

        val requestWithTraceparent = request.newBuilder()
            .header(HEADER_TRACEPARENT, generateTraceparent())
            .build()
        return chain.proceed(requestWithTraceparent)
    }

    private fun generateTraceparent(): String {
        val traceId = generateHexBytes(byteLength = 16)
        val parentId = generateHexBytes(byteLength = 8)
        // Builds the value in the form 00-<32 hex chars>-<16 hex chars>-01.
        return "$TRACE_VERSION-$traceId-$parentId-$TRACE_FLAGS"
    }

    /**
     * Redraws while all bytes are zero, so an ID is never all zeros; each byte becomes two
     * lowercase hex digits.
     */
    private fun generateHexBytes(byteLength: Int): String {
        while (true) {
            val bytes = ByteArray(byteLength)
            secureRandom.nextBytes(bytes)
            if (bytes.any { it.toInt() != 0 }) {
                return bytes.joinToString(separator = "") { byte ->
                    "%02x".format(byte.toInt() and 0xff)
                }
            }
        }
    }

    companion object {
        private const val HEADER_TRACEPARENT = "Traceparent"
        private const val TRACE_VERSION = "00"
        private const val TRACE_FLAGS = "01"
        private val secureRandom = SecureRandom()
    }
}
