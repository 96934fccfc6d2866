/*
 * Clears the shared delete-all confirmation flag without touching the view model, so nothing is
 * deleted.
 */
package com.peldavo.claw.pages.debug.view

import androidx.compose.runtime.MutableState

internal class DismissDeleteAllConfirmFromButton(
    private val showDeleteAllConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showDeleteAllConfirm.value = false
    }
}
