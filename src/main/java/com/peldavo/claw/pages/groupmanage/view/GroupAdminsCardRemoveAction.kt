/*
 * Binds one member to the removal callback, giving a no-argument handler that calls onRemove with
 * that member.
 */
package com.peldavo.claw.pages.groupmanage.view

import com.peldavo.claw.pages.conversationlist.model.GroupMember

internal class GroupAdminsCardRemoveAction(
    private val onRemove: (GroupMember) -> Unit,
    private val member: GroupMember,
) : () -> Unit {
    override fun invoke() {
        onRemove(member)
    }
}
