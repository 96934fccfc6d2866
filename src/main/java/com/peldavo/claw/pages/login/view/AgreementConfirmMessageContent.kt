package com.peldavo.claw.pages.login.view

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class AgreementConfirmMessageContent(
    private val agreementConfirmMessage: String,
    private val serviceAgreementText: String,
    private val privacyAgreementText: String,
    private val showAgreementConfirmDialog: MutableState<Boolean>,
    private val sendCodeAfterAgreementConfirm: MutableState<Boolean>
) {
    /**
     * Each document link closes the dialog, dropping the pending code request, then opens the
     * document.
     */
    @Composable
    operator fun invoke(modifier: Modifier) {
        // Remembered without keys, so the same callbacks are kept across recompositions and
        // writes go through the captured state holders.
        val openService: () -> Unit = remember {
            DismissAndOpenServiceAgreement(showAgreementConfirmDialog, sendCodeAfterAgreementConfirm)
        }
        val openPrivacy: () -> Unit = remember {
            DismissAndOpenPrivacyAgreement(showAgreementConfirmDialog, sendCodeAfterAgreementConfirm)
        }
        AgreementConfirmMessage(
            message = agreementConfirmMessage,
            serviceText = serviceAgreementText,
            privacyText = privacyAgreementText,
            onServiceClick = openService,
            onPrivacyClick = openPrivacy,
            modifier = modifier
        )
    }
}
