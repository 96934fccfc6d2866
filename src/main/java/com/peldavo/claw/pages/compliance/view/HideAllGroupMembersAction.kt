/*
 * Click handler that clears the shared show-all-group-members flag, the inverse of
 * ShowAllGroupMembersAction.
 */
package com.peldavo.claw.pages.compliance.view

import androidx.compose.runtime.MutableState

internal class HideAllGroupMembersAction(
    private val showAllGroupMembersState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showAllGroupMembersState.value = false
    }
}
