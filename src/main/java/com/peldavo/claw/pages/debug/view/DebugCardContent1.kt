/*
 * Renders the data-mode card by binding the shared DebugSwitchCard to the captured DebugState and
 * DebugViewModel: the switch shows state.useMockMode and each toggle goes to the view model.
 */
package com.peldavo.claw.pages.debug.view

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.peldavo.claw.R
import com.peldavo.claw.pages.debug.model.DebugState
import com.peldavo.claw.pages.debug.viewmodel.DebugViewModel

/**
 * The data-mode card: the switch between the mock backend and the real one.
 */
class DebugCardContent1(
    private val state: DebugState,
    private val model: DebugViewModel,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // No status is passed, so the card shows only title, description and switch.
        DebugSwitchCard(
            title = stringResource(R.string.pages_debug_data_mode_title),
            description = stringResource(R.string.pages_debug_data_mode_desc),
            checked = state.useMockMode,
            onCheckedChange = model::onUseMockModeChanged,
        )
    }
}
