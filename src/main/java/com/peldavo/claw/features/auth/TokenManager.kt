package com.peldavo.claw.features.auth

/**
 * 基于 [AuthState] 的令牌管理器。
 *
 * 统一对外提供读取当前会话令牌的方法。
 */
object TokenManager {
    /**
     * 返回当前保存的令牌。
     */
    fun getToken(): String = AuthState.token()

    /**
     * 返回当前保存的 access token。
     */
    fun getAccessToken(): String = AuthState.accessToken()

    /**
     * 返回当前保存的 refresh token。
     */
    fun getRefreshToken(): String = AuthState.refreshToken()
}
