/*
 * Click handler that sets the shared showDeleteConfirm state to false, which hides the delete
 * confirmation.
 */
package com.peldavo.claw.pages.frienddetail.view

import androidx.compose.runtime.MutableState

internal class CancelDeleteConfirmAction(
    private val showDeleteConfirm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showDeleteConfirm.value = false
    }
}
