/*
 * Clears the current login on forced logout, at most one run at a time. A lock-guarded flag turns
 * away overlapping calls, local auth state and badge counts are wiped on the caller's thread, and
 * the expiry event fires only if a session existed. The IM logout then runs on a background
 * coroutine, which clears the flag when it finishes.
 */
package com.peldavo.claw.features.auth

import com.peldavo.claw.common.network.im.IMClient
import com.peldavo.claw.common.notification.badge.AppIconBadgeManager
import com.peldavo.claw.pages.conversationlist.model.ChatTabBadgeSync
import com.peldavo.claw.pages.conversationlist.model.ConversationUiSync
import com.peldavo.claw.pages.friends.model.ContactsTabBadgeSync
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 统一会话失效收口器。
 *
 * 约束：
 * 1. 本地登录态清理同步执行，避免继续读取到旧账号数据。
 * 2. 远端 IM 注销异步执行，防止网络阻塞阻断调用方。
 * 3. 同一时间只处理一次强制登出，防重复广播。
 */
object SessionLogoutCoordinator {

    private val lock = Any()
    /**
     * SupervisorJob keeps one failed logout job from cancelling the scope for later calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Read and written only inside synchronized(lock).
     */
    private var inProgress = false

    fun forceLogout(
        reason: SessionExpiredReason,
        notifySessionExpired: Boolean = true,
        logoutImSession: Boolean = true
    ) {
        // 1. 防重：同一时刻只允许一次登出流程进入临界区。
        val shouldProceed = synchronized(lock) {
            if (inProgress) {
                false
            } else {
                inProgress = true
                true
            }
        }
        // A call made while a logout is still running, including its IM step, returns here and
        // does nothing.
        if (!shouldProceed) return

        // 2. 记录本次是否真的存在可清理会话，避免对初始态误发 SessionExpired。
        val hadSession =
            AuthState.userId().isNotBlank() ||
                AuthState.accessToken().isNotBlank() ||
                AuthState.refreshToken().isNotBlank()

        // 3. 同步清理进程内会话态与账号相关 UI 状态。
        AuthState.clearAll()
        ConversationUiSync.resetSessionScopedState()
        ContactsTabBadgeSync.setPendingFriendRequestCount(0)
        ChatTabBadgeSync.setTotalUnreadCount(0)
        AppIconBadgeManager.clear("session-force-logout")

        if (notifySessionExpired && hadSession) {
            AuthSessionEvents.notifySessionExpired(reason)
        }

        // 4. 远端注销异步执行，防止 IM logout 异常或悬挂阻断主流程。
        if (!logoutImSession) {
            // No background job will run, so the flag is released here.
            synchronized(lock) {
                inProgress = false
            }
            return
        }

        scope.launch {
            // runCatching catches a thrown logout error, so the flag reset below still runs.
            runCatching { IMClient.logout() }
            synchronized(lock) {
                inProgress = false
            }
        }
    }
}
