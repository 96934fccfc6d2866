/*
 * Adds shared headers to each outgoing OkHttp request: token, deviceId, appId and a base-params
 * JSON header. Each header is set only when the request lacks it or carries it blank, so values
 * set by a caller are kept. Device-derived data (ANDROID_ID, OS release, brand and model) is read
 * only when AuthState reports the privacy agreement as accepted. Without that, these fields stay
 * empty. The helpers catch their own failures and fall back to null or empty.
 */
package com.peldavo.claw.common.network.api.interceptors

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import com.peldavo.claw.common.app.AppEnv
import com.peldavo.claw.common.log.Logger
import com.peldavo.claw.features.auth.AuthState
import com.google.gson.Gson
import java.time.Instant
import okhttp3.Interceptor
import okhttp3.Response

/**
 * 网络头拦截器。
 *
 * 自动注入 token、deviceId、appId 与 base-params。
 */
class CommonHeadersInterceptor : Interceptor {
    /**
     * Reads the token and consent state again for each request instead of caching them, so the
     * headers follow whatever AuthState returns at call time.
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val requestBuilder = originalRequest.newBuilder()
        val appContext = AppEnv.appContext()
        val token = AuthState.accessToken().trim()
        val canUseDeviceId = AuthState.hasAcceptedPrivacyAgreement()
        // deviceId is empty without consent, and also when ANDROID_ID is null, blank or throws on
        // read.
        val deviceId = if (canUseDeviceId) buildDeviceId(appContext).orEmpty() else ""

        // A whitespace-only token adds no header; a non-blank token is sent trimmed.
        if (token.isNotBlank()) {
            val existing = originalRequest.header(HEADER_TOKEN)
            if (existing.isNullOrBlank()) {
                requestBuilder.header(HEADER_TOKEN, token)
            }
        }

        if (canUseDeviceId) {
            val existing = originalRequest.header(HEADER_DEVICE_ID)
            // deviceId is checked too because buildDeviceId can return null even with consent, so
            // a missing ANDROID_ID adds no header rather than an empty one.
            if (existing.isNullOrBlank() && deviceId.isNotBlank()) {
                requestBuilder.header(HEADER_DEVICE_ID, deviceId)
            }
        }

        val existingAppId = originalRequest.header(HEADER_APP_ID)
        if (existingAppId.isNullOrBlank()) {
            requestBuilder.header(HEADER_APP_ID, APP_ID)
        }

        // timeStamp and appVersion are only computed when base-params has to be built.
        val existingBaseParams = originalRequest.header(HEADER_BASE_PARAMS)
        if (existingBaseParams.isNullOrBlank()) {
            val appVersion = buildAppVersion()
            // Example: without consent, deviceId, systemVersion and deviceType are empty strings,
            // while os, appVersion and appPackageName are still filled.
            val clientParams = ClientParamsHeader(
                network = "",
                deviceId = deviceId,
                os = "android",
                appVersion = appVersion,
                timeStamp = Instant.now().toEpochMilli(),
                appPackageName = appContext.packageName,
                systemVersion = if (canUseDeviceId) Build.VERSION.RELEASE.orEmpty() else "",
                deviceType = if (canUseDeviceId) "${Build.BRAND} ${Build.MODEL}".trim() else "",
                carrierName = "",
                channelId = "",
                longitude = null,
                latitude = null,
            )
            val baseParams = BaseParamsHeader(
                appId = APP_ID,
                areaCode = "",
                orgCode = "",
                channelId = "",
                loginTerminal = "1",
                areaId = "",
                userShareId = "",
                clientParams = clientParams,
            )
            // Gson leaves out null fields by default, so longitude and latitude do not appear in
            // the JSON.
            requestBuilder.header(HEADER_BASE_PARAMS, gson.toJson(baseParams))
        }

        return chain.proceed(requestBuilder.build())
    }

    /**
     * Returns the trimmed ANDROID_ID, or null when the read throws (which is logged), returns
     * null, or is blank after trimming.
     */
    private fun buildDeviceId(context: Context): String? {
        return runCatching {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)?.trim()
        }.onFailure { throwable ->
            Logger.e(TAG, "read android_id failed", throwable)
        }.getOrNull()?.takeIf { it.isNotBlank() }
    }

    /**
     * Returns versionName, or an empty string when the lookup throws or versionName is null. API
     * 33 and later use the PackageInfoFlags overload; older versions use the int-flag overload.
     */
    private fun buildAppVersion(): String {
        val context = AppEnv.appContext()
        return runCatching {
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.PackageInfoFlags.of(0),
                )
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(context.packageName, 0)
            }
            packageInfo.versionName
        }.getOrNull().orEmpty()
    }

    /**
     * Gson takes JSON keys from the property names, so renaming a property here or in
     * ClientParamsHeader changes the header content.
     */
    private data class BaseParamsHeader(
        val appId: String,
        val areaCode: String,
        val orgCode: String,
        val channelId: String,
        val loginTerminal: String,
        val areaId: String,
        val userShareId: String,
        val clientParams: ClientParamsHeader,
    )

    private data class ClientParamsHeader(
        val network: String,
        val deviceId: String,
        val os: String,
        val appVersion: String,
        val timeStamp: Long,
        val appPackageName: String,
        val systemVersion: String,
        val deviceType: String,
        val carrierName: String,
        val channelId: String,
        val longitude: Double?,
        val latitude: Double?,
    )

    private companion object {
        private const val TAG = "CommonHeadersInterceptor"
        private const val HEADER_TOKEN = "token"
        private const val HEADER_DEVICE_ID = "deviceId"
        private const val HEADER_APP_ID = "appId"
        private const val APP_ID = "claw-android"
        private const val HEADER_BASE_PARAMS = "base-params"
        /**
         * One Gson instance is created with the companion and shared by every interceptor
         * instance.
         */
        private val gson = Gson()
    }
}
