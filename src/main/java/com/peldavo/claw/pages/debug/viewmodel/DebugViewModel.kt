/*
 * Holds the debug page's Compose state, seeds it from DebugApi's current values and keeps it in
 * step with the API's two flows. The toggle handlers skip unchanged values and write through the
 * API, so the toggle fields change only when a flow emits. Deleting lobsters needs a logged-in
 * user and clears the profile when any were removed.
 */
package com.peldavo.claw.pages.debug.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope
import com.peldavo.claw.R
import com.peldavo.claw.common.base.BaseViewModel
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.debug.api.DebugApi
import com.peldavo.claw.pages.debug.model.DebugState
import kotlinx.coroutines.launch

/**
 * 调试页面状态管理
 */
class DebugViewModel(
    private val api: DebugApi = DebugApi()
) : BaseViewModel() {

    /**
     * Seeded directly from the API so the switches show stored values without waiting for the
     * flows.
     */
    var state by mutableStateOf(
        DebugState(
            useMockMode = api.currentUseMockMode(),
            allowUnsafeSsl = api.currentAllowUnsafeSsl(),
            isDeletingAllLobsters = false,
            deletedLobsterCount = null
        )
    )
        private set

    /**
     * One-shot flag raised after a mock-mode switch that needs relogin; the UI resets it through
     * consumeReloginEvent.
     */
    var needRelogin by mutableStateOf(false)
        private set

    init {
        viewModelScope.launch {
            api.useMockModeFlow().collect { useMock ->
                state = state.copy(useMockMode = useMock)
            }
        }
        viewModelScope.launch {
            api.allowUnsafeSslFlow().collect { allowUnsafeSsl ->
                state = state.copy(allowUnsafeSsl = allowUnsafeSsl)
            }
        }
    }

    fun onUseMockModeChanged(useMock: Boolean) {
        if (useMock == state.useMockMode) return
        // The API's result says whether the session must be re-established; false leaves any
        // pending flag untouched.
        val needRelogin = api.applyUseMockMode(useMock)
        if (needRelogin) {
            this.needRelogin = true
        }
    }

    fun onAllowUnsafeSslChanged(allowUnsafeSsl: Boolean) {
        if (allowUnsafeSsl == state.allowUnsafeSsl) return
        api.applyAllowUnsafeSsl(allowUnsafeSsl)
    }

    fun consumeReloginEvent() {
        needRelogin = false
    }

    fun deleteAllLobsters() {
        if (state.isDeletingAllLobsters) return
        val userId = AuthState.userId()
        if (userId.isBlank()) {
            emitError(L10n.text(R.string.pages_debug_delete_lobsters_need_login))
            return
        }
        // Clearing the old count means no stale result is shown while this run is pending.
        state = state.copy(isDeletingAllLobsters = true, deletedLobsterCount = null)
        launch(
            false,
            { api.deleteAllLobsters(userId) },
            { count ->
                if (count > 0) {
                    AuthState.clearClawProfile()
                }
                state = state.copy(
                    isDeletingAllLobsters = false,
                    deletedLobsterCount = count
                )
            },
            {
                // On failure only the busy flag resets; the count stays null.
                state = state.copy(isDeletingAllLobsters = false)
            }
        )
    }
}
