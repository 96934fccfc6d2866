/*
 * Creates the backend API proxy through Retrofit, using the configured base URL, the shared HTTP
 * client and Gson for JSON.
 */
package com.peldavo.claw.common.network.api.real

import com.peldavo.claw.common.network.api.ApiConfig
import com.peldavo.claw.common.network.api.HttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * 后端基址 + Retrofit：复用 [HttpClient]，创建并返回 [ClawBackendApi] 代理实例。
 */
internal object RealApiServiceBackend : () -> ClawBackendApi {
    /** 创建后端 API 代理。 */
    override fun invoke(): ClawBackendApi {
        // Builds a new Retrofit per call; baseUrl must end in a slash or Retrofit throws.
        return Retrofit.Builder()
            .baseUrl(ApiConfig.baseUrl)
            .client(HttpClient.instance)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ClawBackendApi::class.java)
    }
}

internal fun createBackend(): ClawBackendApi = RealApiServiceBackend()
