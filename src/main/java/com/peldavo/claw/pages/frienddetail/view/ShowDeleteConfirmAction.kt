/*
 * Click handler that sets showDeleteConfirm to true; the delete, cancel and dismiss actions set it
 * back to false.
 */
package com.peldavo.claw.pages.frienddetail.view

import androidx.compose.runtime.MutableState

internal class ShowDeleteConfirmAction(
    private val showDeleteConfirm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showDeleteConfirm.value = true
    }
}
