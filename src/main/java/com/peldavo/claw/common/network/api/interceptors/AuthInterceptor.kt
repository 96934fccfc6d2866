/*
 * Attaches the stored access token from AuthState as a bearer Authorization header to outgoing
 * OkHttp requests, and saves any renewed token the server returns in the X-Access-Token header.
 * When a response is 401 and was not itself a refresh call, the interceptor refreshes the token
 * pair under a lock shared by all instances, then retries the original request once with the new
 * token. The refresh is posted as JSON through a copy of the shared client without this
 * interceptor. Its outcome is sorted into success, invalid session or failure, and a missing or
 * refused session forces a logout.
 */
package com.peldavo.claw.common.network.api.interceptors

import com.peldavo.claw.common.app.AppConfig
import com.peldavo.claw.common.network.api.HttpClient
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.features.auth.SessionExpiredReason
import com.peldavo.claw.features.auth.SessionLogoutCoordinator
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class AuthInterceptor : Interceptor {

    private companion object {
        private const val AUTHORIZATION_HEADER = "Authorization"
        private const val RENEWED_ACCESS_TOKEN_HEADER = "X-Access-Token"
        private const val BEARER_PREFIX = "Bearer "
        private const val REFRESH_ENDPOINT_PATH = "/api/v1/users/token/refresh"
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
        private val gson = Gson()
        /**
         * Lives in the companion object, so every AuthInterceptor instance in the process shares
         * it and at most one refresh runs at a time.
         */
        private val refreshLock = Any()
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        // The token is read before sending so refreshAccessTokenIfNeeded can tell later whether
        // another thread has already replaced it.
        val sentAccessToken = AuthState.accessToken()

        val requestWithAuth = attachAuthorizationHeader(originalRequest, sentAccessToken)
        val response = chain.proceed(requestWithAuth)
        // Runs on every response, including a 401, so a renewed token is stored even if the
        // request then fails.
        persistRenewedAccessToken(response)

        // A 401 from the refresh endpoint is passed back unchanged rather than starting another
        // refresh.
        if (response.code != 401 || isRefreshRequest(originalRequest)) {
            return response
        }

        val refreshedAccessToken =
            refreshAccessTokenIfNeeded(
                originalRequest = originalRequest,
                sentAccessToken = sentAccessToken
            )
        // Blank means no refresh token, a failed refresh or an invalid session; the caller then
        // gets the original 401. A session that is gone (no refresh token, or refused) was cleared
        // there; a failed refresh keeps it.
        if (refreshedAccessToken.isBlank()) {
            return response
        }

        // The 401 response is not returned to the caller, so it is closed here before the second
        // proceed to release its body and connection.
        response.close()
        val retryResponse = chain.proceed(
            attachAuthorizationHeader(
                originalRequest = originalRequest,
                accessToken = refreshedAccessToken
            )
        )
        persistRenewedAccessToken(retryResponse)
        return retryResponse
    }

    private fun attachAuthorizationHeader(
        originalRequest: Request,
        accessToken: String
    ): Request {
        // Refresh calls that pass through here are sent as built, without an access token.
        if (isRefreshRequest(originalRequest)) {
            return originalRequest
        }

        // A caller that set its own non-blank Authorization header keeps it.
        if (!originalRequest.header(AUTHORIZATION_HEADER).isNullOrBlank()) {
            return originalRequest
        }
        if (accessToken.isBlank()) {
            return originalRequest
        }

        return originalRequest.newBuilder()
            .header(AUTHORIZATION_HEADER, "$BEARER_PREFIX$accessToken")
            .build()
    }

    private fun persistRenewedAccessToken(response: Response) {
        // A missing header gives an empty string and no update; "bearer abc" is stored as "abc"
        // because the prefix match ignores case.
        val renewedAccessToken = parseBearerToken(response.header(RENEWED_ACCESS_TOKEN_HEADER).orEmpty())
        if (renewedAccessToken.isNotBlank()) {
            AuthState.updateAccessToken(renewedAccessToken)
        }
    }

    private fun refreshAccessTokenIfNeeded(
        originalRequest: Request,
        sentAccessToken: String
    ): String {
        synchronized(refreshLock) {
            // Another request may already have refreshed the token while this one waited.
            val currentAccessToken = AuthState.accessToken()
            // For example, if the request went out with "A" and another thread has since stored
            // "B", "B" is returned with no network call. A blank current token still goes on to a
            // refresh.
            if (currentAccessToken.isNotBlank() && currentAccessToken != sentAccessToken) {
                return currentAccessToken
            }

            val refreshToken = AuthState.refreshToken().trim()
            if (refreshToken.isBlank()) {
                clearSessionAndNotifyIfNeeded()
                return ""
            }

            val refreshResult = requestRefreshTokenPair(
                originalRequest = originalRequest,
                refreshToken = refreshToken
            )
            return when (refreshResult) {
                is RefreshResult.Success -> {
                    // If the server omits the refresh token, the old one is kept alongside the new
                    // access token.
                    val nextRefreshToken = refreshResult.refreshToken.ifBlank { refreshToken }
                    AuthState.updateTokenPair(
                        refreshResult.accessToken,
                        nextRefreshToken
                    )
                    refreshResult.accessToken
                }

                RefreshResult.InvalidSession -> {
                    clearSessionAndNotifyIfNeeded()
                    ""
                }

                // Tokens and session are left untouched, so a later 401 can try the refresh again.
                RefreshResult.Failed -> ""
            }
        }
    }

    private fun requestRefreshTokenPair(
        originalRequest: Request,
        refreshToken: String
    ): RefreshResult {
        val refreshUrl = originalRequest.url.newBuilder()
            .encodedPath(REFRESH_ENDPOINT_PATH)
            .query(null)
            .build()

        val requestBody = gson.toJson(RefreshTokenPayload(refreshToken = refreshToken))
            .toRequestBody(JSON_MEDIA_TYPE)
        val refreshRequest = Request.Builder()
            .url(refreshUrl)
            .post(requestBody)
            .build()

        // The refresh call must not pass through this interceptor again.
        val refreshClient = HttpClient.instance.newBuilder()
            .apply {
                // The match is by type, so every AuthInterceptor is dropped while the other
                // interceptors stay.
                interceptors().removeAll { it is AuthInterceptor }
            }
            .build()

        // Any exception, such as an I/O error or malformed JSON, becomes Failed and the session is
        // kept.
        return runCatching {
            refreshClient.newCall(refreshRequest).execute().use { response ->
                if (!response.isSuccessful) {
                    // Only a 401 means the refresh token itself was refused; other errors, such as
                    // a 500, count as transient.
                    return@use if (response.code == 401) {
                        RefreshResult.InvalidSession
                    } else {
                        RefreshResult.Failed
                    }
                }

                val rawBody = response.body?.string().orEmpty()
                if (rawBody.isBlank()) {
                    return@use RefreshResult.Failed
                }

                val parsed = gson.fromJson(rawBody, RefreshEnvelope::class.java) ?: return@use RefreshResult.Failed
                // errorCode defaults to -1 when the field is absent, so a body without error_code
                // is treated as an invalid session.
                if (parsed.errorCode != 0) {
                    return@use RefreshResult.InvalidSession
                }

                // A success code with no data or a blank access token is also treated as an
                // invalid session, which clears it.
                val data = parsed.data ?: return@use RefreshResult.InvalidSession
                val nextAccessToken = data.accessToken.orEmpty().trim()
                if (nextAccessToken.isBlank()) {
                    return@use RefreshResult.InvalidSession
                }
                RefreshResult.Success(
                    accessToken = nextAccessToken,
                    refreshToken = data.refreshToken.orEmpty().trim()
                )
            }
        }.getOrElse {
            RefreshResult.Failed
        }
    }

    private fun isRefreshRequest(request: Request): Boolean {
        return request.url.encodedPath.endsWith(REFRESH_ENDPOINT_PATH)
    }

    private fun parseBearerToken(value: String): String {
        val trimmed = value.trim()
        if (trimmed.isBlank()) {
            return ""
        }
        return if (trimmed.startsWith(BEARER_PREFIX, ignoreCase = true)) {
            trimmed.substring(BEARER_PREFIX.length).trim()
        } else {
            trimmed
        }
    }

    private fun clearSessionAndNotifyIfNeeded() {
        // In mock mode a lost session never forces a logout.
        if (AppConfig.isMockMode()) {
            return
        }
        // With no user id stored, there is no logged-in session to end, so no logout is triggered.
        if (AuthState.userId().isBlank()) {
            return
        }
        SessionLogoutCoordinator.forceLogout(
            SessionExpiredReason.TOKEN_EXPIRED,
            true,
            true
        )
    }

    /**
     * Success stores the new pair, InvalidSession clears the session, and Failed leaves everything
     * as it was.
     */
    private sealed class RefreshResult {
        data class Success(val accessToken: String, val refreshToken: String) : RefreshResult()
        object InvalidSession : RefreshResult()
        object Failed : RefreshResult()
    }

    private data class RefreshTokenPayload(
        @SerializedName("refresh_token")
        val refreshToken: String
    )

    /**
     * Defaults apply to fields absent from the JSON because every constructor parameter has one.
     */
    private data class RefreshEnvelope(
        @SerializedName("error_code")
        val errorCode: Int = -1,
        @SerializedName("error_message")
        val errorMessage: String = "",
        val data: RefreshTokenData? = null
    )

    private data class RefreshTokenData(
        @SerializedName("access_token")
        val accessToken: String? = null,
        @SerializedName("refresh_token")
        val refreshToken: String? = null
    )
}
