/*
 * Recovers an expired IM session. It fetches a fresh signature for the stored user, saves it next
 * to the existing tokens, then logs the IM client out and back in. A blank user ID, a failed or
 * blank fetch, or a failed relogin each forces a logout.
 */
package com.peldavo.claw.common.network.im.tencent

import com.peldavo.claw.common.log.Logger
import com.peldavo.claw.common.network.api.ApiProvider
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.features.auth.SessionExpiredReason
import com.peldavo.claw.features.auth.SessionLogoutCoordinator

/**
 * UserSig 过期时刷新并重新登录，任一步失败则强制登出。
 */
internal suspend fun handleUserSigExpired() {
    val userId = AuthState.userId().trim()
    if (userId.isBlank()) {
        SessionLogoutCoordinator.forceLogout(
            SessionExpiredReason.USER_SIG_EXPIRED,
            true,
            true
        )
        return
    }

    // Any exception from the request becomes an empty string, so it takes the same forced-logout
    // branch as a blank reply.
    val refreshedUserSig = runCatching {
        ApiProvider.apiService.getUserSig(userId).trim()
    }.getOrElse {
        ""
    }

    if (refreshedUserSig.isBlank()) {
        Logger.e("TencentIMClient", "onUserSigExpired refresh usersig failed")
        SessionLogoutCoordinator.forceLogout(
            SessionExpiredReason.USER_SIG_EXPIRED,
            true,
            true
        )
        return
    }

    AuthState.saveSession(
        token = AuthState.accessToken(),
        userId = userId,
        userSig = refreshedUserSig,
        refreshToken = AuthState.refreshToken()
    )

    // Logout errors are ignored so that a stale session cannot block the relogin below.
    runCatching {
        TencentIMClient.logout()
    }

    runCatching {
        TencentIMClient.login("user_$userId", refreshedUserSig)
    }.onSuccess {
        Logger.d("TencentIMClient", "onUserSigExpired relogin success")
    }.onFailure { error ->
        Logger.e("TencentIMClient", "onUserSigExpired relogin failed: ${error.message.orEmpty()}")
        SessionLogoutCoordinator.forceLogout(
            SessionExpiredReason.USER_SIG_EXPIRED,
            true,
            true
        )
    }
}
