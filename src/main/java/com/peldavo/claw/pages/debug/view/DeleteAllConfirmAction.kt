/*
 * Confirm handler for delete-all: it clears the confirmation flag first, then asks the view model
 * to delete every lobster.
 */
package com.peldavo.claw.pages.debug.view

import androidx.compose.runtime.MutableState
import com.peldavo.claw.pages.debug.viewmodel.DebugViewModel

internal class DeleteAllConfirmAction(
    private val viewModel: DebugViewModel,
    private val showDeleteAllConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showDeleteAllConfirm.value = false
        viewModel.deleteAllLobsters()
    }
}
