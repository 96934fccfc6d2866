/*
 * Supplies the label of the delete-all-lobsters button from the isDeletingAllLobsters flag of the
 * DebugState it was built with.
 */
package com.peldavo.claw.pages.debug.view

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.peldavo.claw.R
import com.peldavo.claw.pages.debug.model.DebugState

/**
 * The delete-all button's label, which says so while a run is in progress.
 */
class DeleteAllButtonContent(
    private val state: DebugState,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // The label swaps to the loading text while the flag is true and back once it is false;
        // the row scope is not used.
        Text(
            text = stringResource(
                if (state.isDeletingAllLobsters) {
                    R.string.pages_debug_delete_lobsters_action_loading
                } else {
                    R.string.pages_debug_delete_lobsters_action
                },
            ),
        )
    }
}
