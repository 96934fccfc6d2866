/*
 * Dismiss handler that resets the shared showDeleteConfirm state to false, with the same effect as
 * CancelDeleteConfirmAction.
 */
package com.peldavo.claw.pages.frienddetail.view

import androidx.compose.runtime.MutableState

internal class DismissDeleteConfirmAction(
    private val showDeleteConfirm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showDeleteConfirm.value = false
    }
}
