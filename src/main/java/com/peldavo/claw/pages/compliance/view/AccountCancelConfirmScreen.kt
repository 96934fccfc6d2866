/*
 * Shows an account cancellation screen that only lets the user go ahead after typing an exact
 * confirmation phrase. The typed text and the dialog flag live in saveable state. The danger
 * button is enabled only when the text equals the phrase, and it opens a notice dialog. Confirming
 * that dialog calls model.cancelAccount(). Once model.cancelled turns true, an effect signs out,
 * clears session and badge state, navigates to login and finally calls model.consumeCancelled().
 */
package com.peldavo.claw.pages.compliance.view

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.peldavo.claw.R
import com.peldavo.claw.common.base.PageWrapper
import com.peldavo.claw.common.network.im.IMClient
import com.peldavo.claw.common.notification.badge.AppIconBadgeManager
import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.common.ui.GroupStylePageTopBar
import com.peldavo.claw.common.ui.UniClawDangerActionButton
import com.peldavo.claw.common.ui.UniClawDangerNoticeDialog
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import com.peldavo.claw.common.ui.theme.UniClawPageStyle
import com.peldavo.claw.common.ui.theme.getDpText
import com.peldavo.claw.common.ui.theme.pageHorizontalPadding
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.compliance.viewmodel.AccountCancelConfirmViewModel
import com.peldavo.claw.pages.conversationlist.model.ChatTabBadgeSync
import com.peldavo.claw.pages.conversationlist.model.ConversationUiSync
import com.peldavo.claw.pages.friends.model.ContactsTabBadgeSync

/**
 * The default viewModel() call resolves the view model from the current owner, so callers may omit
 * the argument.
 */
@Composable
fun AccountCancelConfirmScreen(
    model: AccountCancelConfirmViewModel = viewModel()
) {
    // rememberSaveable keeps the typed phrase across configuration changes, so a rotation does not
    // force the user to type it again.
    val confirmText = rememberSaveable { mutableStateOf("") }
    // The dialog's visibility is saved too, so an open confirmation dialog reappears after
    // recreation.
    val showConfirmDialog = rememberSaveable { mutableStateOf(false) }
    val confirmKeyword = stringResource(R.string.pages_account_cancel_confirm_exact_text)
    // The input limit is never shorter than the phrase, so the phrase always fits. For example, a
    // 4-character phrase gives a limit of 10, and a 14-character phrase gives a limit of 14.
    val maxConfirmLength = maxOf(10, confirmKeyword.length)
    // This is an exact, case-sensitive match with no trimming, so a trailing space or different
    // casing leaves the button disabled. It is recomputed on every recomposition from confirmText.
    val canConfirm = confirmText.value == confirmKeyword

    // The effect only enters composition while the flag is true, and keying it on the flag stops
    // it from restarting on other recompositions.
    if (model.cancelled) {
        // Account is gone: sign out, reset session-scoped state and return to login
        LaunchedEffect(model.cancelled) {
            // runCatching swallows any logout failure, so the local cleanup and navigation below
            // still run.
            runCatching { IMClient.logout() }
            AuthState.clearAll()
            ConversationUiSync.resetSessionScopedState()
            // Both tab badge counts are forced to zero so no counts from the cancelled session
            // stay visible.
            ContactsTabBadgeSync.setPendingFriendRequestCount(0)
            ChatTabBadgeSync.setTotalUnreadCount(0)
            AppIconBadgeManager.clear("account-cancel")
            RouterManager.navigate("pages/login", "pages/conversationlist", true)
            // This runs last, after every cleanup call and the navigation request have been
            // issued.
            model.consumeCancelled()
        }
    }

    PageWrapper(
        viewModel = model
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(UniClawPageStyle.pageBackground),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            GroupStylePageTopBar(
                stringResource(R.string.pages_account_cancel_confirm_title)
            )

            Text(
                text = stringResource(R.string.pages_account_cancel_confirm_warning),
                modifier = Modifier.padding(
                    horizontal = pageHorizontalPadding,
                    vertical = 12.dp
                ),
                color = UniClawDesignSpec.Colors.dangerActionText,
                style = TextStyle(
                    fontSize = getDpText(14),
                    fontWeight = FontWeight.W500,
                    lineHeight = getDpText(22),
                    platformStyle = PlatformTextStyle(
                        includeFontPadding = false
                    )
                )
            )
            Text(
                text = stringResource(R.string.pages_account_cancel_confirm_hint),
                modifier = Modifier.padding(
                    horizontal = pageHorizontalPadding
                ),
                color = Color(0xFF717171),
                style = TextStyle(
                    fontSize = getDpText(14),
                    fontWeight = FontWeight.W400,
                    lineHeight = getDpText(22),
                    platformStyle = PlatformTextStyle(
                        includeFontPadding = false
                    )
                )
            )
            Box(
                modifier = Modifier
                    .padding(
                        horizontal = pageHorizontalPadding,
                        vertical = 12.dp
                    )
                    .fillMaxWidth()
                    .height(48.dp)
                    .background(
                        color = Color(0x66FFFFFF),
                        shape = RoundedCornerShape(12.dp)
                    )
                    .border(
                        width = 0.5.dp,
                        color = UniClawPageStyle.cardStroke,
                        shape = RoundedCornerShape(12.dp)
                    )
                    .padding(horizontal = 10.dp),
                contentAlignment = Alignment.CenterStart
            ) {
                // The value is read from and written to confirmText, so canConfirm reacts to every
                // keystroke.
                BasicTextField(
                    value = confirmText.value,
                    onValueChange = { nextValue ->
                        confirmText.value = nextValue.take(maxConfirmLength)
                    },
                    textStyle = TextStyle(
                        color = Color(0xFF191919),
                        fontSize = getDpText(15),
                        fontWeight = FontWeight.W500,
                        lineHeight = getDpText(22),
                        platformStyle = PlatformTextStyle(
                            includeFontPadding = false
                        )
                    ),
                    singleLine = true,
                    decorationBox = { innerTextField ->
                        if (confirmText.value.isBlank()) {
                            Text(
                                text = stringResource(R.string.pages_account_cancel_confirm_input_hint),
                                color = Color(0xFF848484),
                                style = TextStyle(
                                    fontSize = getDpText(14),
                                    fontWeight = FontWeight.W400,
                                    lineHeight = getDpText(20),
                                    platformStyle = PlatformTextStyle(
                                        includeFontPadding = false
                                    )
                                )
                            )
                        }
                        innerTextField()
                    }
                )
            }

            // The weighted spacer takes the leftover height of the column and pushes the action
            // button to the bottom of the page.
            Spacer(Modifier.weight(1f))

            // The button label is the same string resource as the phrase the user must type, so
            // the required text is shown on the button itself.
            UniClawDangerActionButton(
                text = stringResource(R.string.pages_account_cancel_confirm_exact_text),
                onClick = {
                    showConfirmDialog.value = true
                },
                modifier = Modifier
                    .padding(
                        horizontal = pageHorizontalPadding,
                        vertical = 24.dp
                    )
                    .fillMaxWidth(),
                enabled = canConfirm
            )
        }

        // The dialog is a second confirmation step: clicking the enabled button only shows it, and
        // cancellation starts from its confirm action.
        if (showConfirmDialog.value) {
            // Confirm hides the dialog before calling cancelAccount(), so it does not stay on
            // screen while the request runs. Every dismiss path only clears the flag, and tapping
            // outside does not dismiss it.
            UniClawDangerNoticeDialog(
                title = stringResource(R.string.pages_account_cancel_confirm_dialog_title),
                message = stringResource(R.string.pages_account_cancel_confirm_dialog_message),
                confirmText = stringResource(R.string.common_action_confirm),
                onConfirm = {
                    showConfirmDialog.value = false
                    model.cancelAccount()
                },
                dismissText = stringResource(R.string.common_action_cancel),
                onDismissClick = { showConfirmDialog.value = false },
                onDismissRequest = { showConfirmDialog.value = false },
                dismissOnClickOutside = false
            )
        }
    }
}
