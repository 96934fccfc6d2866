/*
 * Silently cancels the pending scan login and unlocks scanning so frames are analyzed again. It
 * does nothing while a confirmation is still submitting.
 */
package com.peldavo.claw.pages.scanlogin.view

import androidx.compose.runtime.MutableState
import com.peldavo.claw.pages.scanlogin.viewmodel.ScanLoginViewModel

internal class CancelPendingLoginAction(
    private val viewModel: ScanLoginViewModel,
    private val scanLockedState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (!viewModel.isSubmitting) {
            viewModel.cancelPendingLoginSilently()
            scanLockedState.value = false
        }
    }
}
