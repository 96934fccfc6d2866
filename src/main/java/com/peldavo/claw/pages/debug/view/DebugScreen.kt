/*
 * Builds the debug page from the view model's state and a screen-local flag that controls a
 * delete-all confirmation dialog. The flag is created here and passed as a MutableState to the
 * content and to the dialog handlers, so they can read or change it. When the view model reports
 * that re-login is needed, the screen consumes that event and navigates through RouterManager.
 */
package com.peldavo.claw.pages.debug.view

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel

import com.peldavo.claw.R
import com.peldavo.claw.common.base.PageWrapper
import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.common.ui.GroupStyleTopBarPageLayout
import com.peldavo.claw.common.ui.UniClawNoticeDialog
import com.peldavo.claw.common.ui.theme.UniClawPageStyle
import com.peldavo.claw.pages.debug.viewmodel.DebugViewModel

@Composable
fun DebugScreen(
    viewModel: DebugViewModel = viewModel(),
) {
    val state = viewModel.state
    // Kept across recompositions by remember, but not across configuration changes, so the dialog
    // starts closed again after one.
    val showDeleteAllConfirm = remember { mutableStateOf(false) }

    // Handle relogin event
    if (viewModel.needRelogin) {
        // Keyed on the flag, so this runs when the flag becomes true rather than on every
        // recomposition.
        LaunchedEffect(viewModel.needRelogin) {
            viewModel.consumeReloginEvent()
            RouterManager.navigate("pages/login", "pages/conversationlist", true)
        }
    }

    PageWrapper(viewModel) {
        GroupStyleTopBarPageLayout(
            title = stringResource(R.string.pages_debug_title),
            onBackClick = { RouterManager.back() },
            dividerColor = UniClawPageStyle.topBarDivider,
        ) {
            // The call returns a function, which is applied here to the layout's content receiver.
            DebugScreenContent(
                state = state,
                model = viewModel,
                showDeleteAllConfirm = showDeleteAllConfirm,
            )(this)
        }

        // The dialog is composed only while the flag is true.
        if (showDeleteAllConfirm.value) {
            UniClawNoticeDialog(
                title = stringResource(R.string.pages_debug_delete_lobsters_confirm_title),
                message = stringResource(R.string.pages_debug_delete_lobsters_confirm_message),
                confirmText = stringResource(R.string.pages_debug_delete_lobsters_confirm_action),
                dismissText = stringResource(R.string.common_action_cancel),
                onDismissRequest = DismissDeleteAllConfirmFromDialog(showDeleteAllConfirm),
                onDismissClick = DismissDeleteAllConfirmFromButton(showDeleteAllConfirm),
                onConfirm = DeleteAllConfirmAction(viewModel, showDeleteAllConfirm),
            )
        }
    }
}
