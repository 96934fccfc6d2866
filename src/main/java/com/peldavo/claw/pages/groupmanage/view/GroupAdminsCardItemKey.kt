/*
 * Maps a list index to its member and then to that member's key; an out-of-range index throws.
 */
package com.peldavo.claw.pages.groupmanage.view

import com.peldavo.claw.pages.conversationlist.model.GroupMember

internal class GroupAdminsCardItemKey(
    private val key: (Any) -> Any,
    private val items: List<GroupMember>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
