/*
 * Draws the delete-all-lobsters card: a title, a description, an error-coloured button and an
 * optional result line. The button never deletes anything. It only sets the shared confirm flag,
 * and the deletion runs elsewhere once the user confirms. The card reads DebugState in two places:
 * it disables the button while isDeletingAllLobsters is true, and it reports deletedLobsterCount
 * after a run.
 */
package com.peldavo.claw.pages.debug.view

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.peldavo.claw.R
import com.peldavo.claw.pages.debug.model.DebugState

class DeleteAllLobstersCardContent(
    private val state: DebugState,
    private val showDeleteAllConfirm: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        columnScope: ColumnScope,
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Text(
                text = stringResource(R.string.pages_debug_delete_lobsters_title),
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                text = stringResource(R.string.pages_debug_delete_lobsters_desc),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(top = 4.dp),
            )
            Button(
                onClick = remember { DeleteAllButtonClick(showDeleteAllConfirm) },
                enabled = !state.isDeletingAllLobsters,
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.error,
                ),
                modifier = Modifier.padding(top = 12.dp),
                content = { DeleteAllButtonContent(state)(this) },
            )
            // A null count draws nothing. A count of 3 shows the deleted message formatted with 3,
            // and a count of 0 shows the empty message instead.
            state.deletedLobsterCount?.let { count ->
                Spacer(Modifier.height(8.dp))
                Text(
                    text = if (count > 0) {
                        stringResource(R.string.pages_debug_delete_lobsters_result_deleted, count)
                    } else {
                        stringResource(R.string.pages_debug_delete_lobsters_result_empty)
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }

    /**
     * Sets the confirmation flag to true and leaves the deletion to whatever handles confirmation.
     */
    private inner class DeleteAllButtonClick(
        private val showDeleteAllConfirm: MutableState<Boolean>,
    ) : () -> Unit {
        override fun invoke() {
            showDeleteAllConfirm.value = true
        }
    }
}
