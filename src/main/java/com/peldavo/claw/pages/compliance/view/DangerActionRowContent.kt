/*
 * Renders the group's danger row as a composable lambda whose label and click action both follow
 * canDismissGroup, with the row disabled while groupDangerUpdating is true.
 */
package com.peldavo.claw.pages.compliance.view

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.peldavo.claw.R

internal class DangerActionRowContent(
    private val canDismissGroup: State<Boolean>,
    private val groupDangerUpdating: MutableState<Boolean>,
    private val showGroupDismissSaveDialog: MutableState<Boolean>,
    private val showGroupDangerDialog: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        DangerActionRow(
            stringResource(
                if (canDismissGroup.value) R.string.pages_chat_group_dismiss
                else R.string.pages_chat_group_leave
            ),
            !groupDangerUpdating.value,
            remember(canDismissGroup) {
                DismissOrDangerAction(
                    canDismissGroup,
                    showGroupDismissSaveDialog,
                    showGroupDangerDialog
                )
            })
    }
}
