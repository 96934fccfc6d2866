/*
 * Shows the add-admin picker only when adding admins is allowed and at least one candidate member
 * exists; otherwise calling it leaves the picker's visibility unchanged.
 */
package com.peldavo.claw.pages.groupmanage.view

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.peldavo.claw.pages.conversationlist.model.GroupMember

internal class OpenAddPickerAction(
    private val canAddAdmin: State<Boolean>,
    private val candidateMembers: State<List<GroupMember>>,
    private val showAddPicker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (canAddAdmin.value && candidateMembers.value.isNotEmpty()) {
            showAddPicker.value = true
        }
    }
}
