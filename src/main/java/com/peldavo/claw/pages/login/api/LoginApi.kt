/*
 * Wraps the login endpoints; each method passes one ApiProvider.apiService request through the
 * inherited call helper and returns its typed result.
 */
package com.peldavo.claw.pages.login.api

import com.peldavo.claw.common.base.BaseApi
import com.peldavo.claw.common.network.api.ApiProvider
import com.peldavo.claw.pages.login.model.LoginRequest
import com.peldavo.claw.pages.login.model.LoginResponse

/**
 * 登录接口封装
 */
class LoginApi : BaseApi() {

    // ==================== 登录注册 API ====================

    /**
     * 发送登录验证码
     * @param identifier 登录标识，发送前去除首尾空白
     */
    suspend fun sendLoginSmsCode(identifier: String): Int {
        // The identifier is trimmed first, so " abc " is sent as "abc".
        return call { ApiProvider.apiService.sendLoginSmsCode(identifier.trim()) }
    }

    /**
     * 用户登录
     * @param request 登录请求参数
     */
    suspend fun login(request: LoginRequest): LoginResponse {
        // Unlike the other two methods, nothing here is trimmed; the request goes out exactly as
        // built.
        return call { ApiProvider.apiService.login(request) }
    }

    /**
     * 获取 UserSig
     * @param userId 用户ID
     */
    suspend fun getUserSig(userId: String): String {
        // The userId is trimmed the same way before the request.
        return call { ApiProvider.apiService.getUserSig(userId.trim()) }
    }
}
