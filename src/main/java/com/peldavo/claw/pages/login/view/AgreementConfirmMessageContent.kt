package com.peldavo.claw.pages.login.view

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

private class AgreementConfirmMessageContent(
    private val agreementConfirmMessage: String,
    private val serviceAgreementText: String,
    private val privacyAgreementText: String,
    private val showAgreementConfirmDialog: MutableState<Boolean>,
    private val sendCodeAfterAgreementConfirm: MutableState<Boolean>
) {
    /**
     * Both callbacks close the dialog; they differ only in whether the pending send flag survives.
     */
    @Composable
    operator fun invoke(modifier: Modifier) {
        // Confirm leaves sendCodeAfterAgreementConfirm untouched. Remembered without keys, so the
        // same lambda is kept across recompositions and writes go through the captured state
        // holders.
        val dialogAction: () -> Unit = remember {
            {
                showAgreementConfirmDialog.value = false
            }
        }
        val dismissAction: () -> Unit = remember {
            {
                // Closing without confirming drops the pending code request
                showAgreementConfirmDialog.value = false
                sendCodeAfterAgreementConfirm.value = false
            }
        }
        AgreementConfirmMessage(
            agreementConfirmMessage = agreementConfirmMessage,
            serviceAgreementText = serviceAgreementText,
            privacyAgreementText = privacyAgreementText,
            onAgreementConfirm = dialogAction,
            onDismiss = dismissAction,
            modifier = modifier
        )
    }
}
