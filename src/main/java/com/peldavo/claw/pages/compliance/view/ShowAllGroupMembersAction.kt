/*
 * Click handler that sets the shared show-all-group-members flag to true, the inverse of
 * HideAllGroupMembersAction.
 */
package com.peldavo.claw.pages.compliance.view

import androidx.compose.runtime.MutableState

internal class ShowAllGroupMembersAction(
    private val showAllGroupMembersState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showAllGroupMembersState.value = true
    }
}
