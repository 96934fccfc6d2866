/*
 * On dismissal, silently drops the pending scan login and unlocks scanning. It is skipped while a
 * confirmation request is in flight.
 */
package com.peldavo.claw.pages.scanlogin.view

import androidx.compose.runtime.MutableState
import com.peldavo.claw.pages.scanlogin.viewmodel.ScanLoginViewModel

internal class CancelPendingLoginOnDismiss(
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
