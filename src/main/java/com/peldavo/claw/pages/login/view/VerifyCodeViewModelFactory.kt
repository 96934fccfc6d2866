package com.peldavo.claw.pages.login.view

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.peldavo.claw.pages.login.viewmodel.VerifyCodeViewModel

/**
 * Builds the verify page's view model with the resend cooldown the login page already started.
 */
internal class VerifyCodeViewModelFactory(
    private val initialResendCooldownSeconds: Int,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        VerifyCodeViewModel(initialResendCooldownSeconds = initialResendCooldownSeconds) as T
}
