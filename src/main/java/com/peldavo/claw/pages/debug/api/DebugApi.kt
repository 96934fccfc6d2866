/*
 * Reads, observes and applies two debug settings kept in AppConfig, mock data mode and unsafe SSL,
 * and deletes a user's conversations through the current API service. Each apply method returns
 * false without side effects when the value is unchanged, otherwise it stores the value and then
 * resets the dependents.
 */
package com.peldavo.claw.pages.debug.api

import com.peldavo.claw.common.app.AppConfig
import com.peldavo.claw.common.network.api.ApiProvider
import com.peldavo.claw.common.network.api.HttpClient
import com.peldavo.claw.common.network.im.IMClient
import com.peldavo.claw.features.auth.AuthState
import kotlinx.coroutines.flow.StateFlow

class DebugApi {
    fun currentUseMockMode(): Boolean = AppConfig.isMockMode

    fun currentAllowUnsafeSsl(): Boolean = AppConfig.allowUnsafeSsl

    fun useMockModeFlow(): StateFlow<Boolean> = AppConfig.modeFlow()

    fun allowUnsafeSslFlow(): StateFlow<Boolean> = AppConfig.allowUnsafeSslFlow()

    fun applyUseMockMode(useMock: Boolean): Boolean {
        // Returns true only on an actual change, so repeated toggles to the same value keep IM and
        // auth state intact.
        if (useMock == AppConfig.isMockMode) return false
        AppConfig.isMockMode = useMock
        IMClient.onDataModeChanged(useMock)
        AuthState.clearAll()
        return true
    }

    fun applyAllowUnsafeSsl(allowUnsafeSsl: Boolean): Boolean {
        if (allowUnsafeSsl == AppConfig.allowUnsafeSsl) return false
        AppConfig.allowUnsafeSsl = allowUnsafeSsl
        // Resets run only after the new flag is stored.
        HttpClient.reset()
        ApiProvider.resetRealApiService()
        return true
    }

    /**
     * Returns the number of delete calls issued; blank and duplicate ids are dropped, so each id
     * is deleted once.
     */
    suspend fun deleteAllLobsters(userId: String): Int {
        // Demo lobsters are left untouched.
        val ids = ApiProvider.apiService.getConversations(userId)
            .map { it.id }
            .filter { it.isNotBlank() && !it.startsWith("demo_lobster_") }
            .distinct()
        // Deletes run one after another; if one throws, the rest are skipped and no count is
        // returned.
        ids.forEach { ApiProvider.apiService.deleteLobster(userId, it) }
        return ids.size
    }
}
