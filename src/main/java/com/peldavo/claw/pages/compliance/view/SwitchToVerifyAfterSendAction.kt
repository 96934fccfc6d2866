/*
 * Turns switchToVerifyAfterSend into a no-argument callback bound to one view model, code field
 * state and stage state.
 */
package com.peldavo.claw.pages.compliance.view

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

import com.peldavo.claw.pages.compliance.viewmodel.AccountCancelVerifyViewModel

internal class SwitchToVerifyAfterSendAction(
    private val viewModel: AccountCancelVerifyViewModel,
    private val codeFieldValue: MutableState<TextFieldValue>,
    private val stage: MutableState<AccountCancelVerifyStage>
) : () -> Unit {
    override fun invoke() {
        // The MutableState holders themselves are passed, not their current values, so the callee
        // can update them.
        switchToVerifyAfterSend(viewModel, codeFieldValue, stage)
    }
}
