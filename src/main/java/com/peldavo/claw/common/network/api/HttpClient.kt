/*
 * Keeps one lazily built OkHttpClient and hands it out through instance; reset drops it, so the
 * next access builds a new one from the current settings. Interceptors run in the order they are
 * added: common headers, trace, auth, then logging. Logging is at BASIC level, which logs only
 * request lines and response status.
 */
package com.peldavo.claw.common.network.api

import com.peldavo.claw.common.app.AppConfig
import com.peldavo.claw.common.network.api.interceptors.CommonHeadersInterceptor
import com.peldavo.claw.common.network.api.interceptors.AuthInterceptor
import com.peldavo.claw.common.network.api.interceptors.TraceInterceptor
import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

/**
 * 全局共享的 OkHttpClient：公共头、链路追踪与日志拦截器；仅在 AppConfig.allowUnsafeSsl 时信任所有证书。
 */
object HttpClient {
    @Volatile
    private var client: OkHttpClient? = null

    /**
     * This is double-checked locking. The volatile read skips the lock once a client exists, and
     * the second check inside the lock stops two threads from both building one.
     */
    val instance: OkHttpClient
        get() = client ?: synchronized(this) { client ?: build().also { client = it } }

    /** The next access builds a new client, e.g. after allowUnsafeSsl changed. */
    fun reset() {
        synchronized(this) { client = null }
    }

    private fun build(): OkHttpClient {
        val builder = OkHttpClient.Builder()
            .addInterceptor(CommonHeadersInterceptor())
            .addInterceptor(TraceInterceptor())
            .addInterceptor(AuthInterceptor())
            .addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC })
        // allowUnsafeSsl is read only here, when the client is built, so a change to it takes
        // effect only after reset.
        if (AppConfig.allowUnsafeSsl) {
            val trustAll = object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) = Unit
                override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) = Unit
                override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
            }
            val sslContext = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustAll), SecureRandom()) }
            // In this mode the trust manager accepts any server chain, and the verifier accepts
            // any host name.
            builder.sslSocketFactory(sslContext.socketFactory, trustAll).hostnameVerifier { _, _ -> true }
        }
        return builder.build()
    }
}
