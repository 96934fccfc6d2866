/*
 * Cancels the signed-in user's account and exposes the outcome as a Compose flag. The launched
 * block unpublishes the user's shared agents and then sends the cancellation with a localized
 * confirmation text. The flag turns true only when the block succeeds.
 */
package com.peldavo.claw.pages.compliance.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.peldavo.claw.common.base.BaseViewModel
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.compliance.api.ComplianceApi

class AccountCancelConfirmViewModel(
    private val api: ComplianceApi = ComplianceApi(),
) : BaseViewModel() {
    var cancelled by mutableStateOf(false)
        private set

    fun cancelAccount() {
        if (!AuthState.hasSession()) return
        launch(
            block = {
                val userId = AuthState.userId()
                api.unpublishAllSharedAgents(userId)

                val confirmText =
                    L10n.text(
                        com.peldavo.claw.R.string.pages_account_cancel_confirm_exact_text,
                    )
                api.cancelAccount(userId, confirmText)
            },
            onSuccess = {
                cancelled = true
            },
        )
    }

    fun consumeCancelled() {
        // The screen resets the flag here after acting on it.
        cancelled = false
    }
}
