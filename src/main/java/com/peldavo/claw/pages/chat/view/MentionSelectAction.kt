/*
 * Click action bound to one mention member; invoking it passes that member's userId to the
 * selection callback.
 */
package com.peldavo.claw.pages.chat.view

import com.peldavo.claw.pages.chat.viewmodel.GroupMentionMember

internal class MentionSelectAction(
    private val onMentionSelect: (String) -> Unit,
    private val member: GroupMentionMember,
) : () -> Unit {
    override fun invoke() {
        onMentionSelect(member.userId)
    }
}
