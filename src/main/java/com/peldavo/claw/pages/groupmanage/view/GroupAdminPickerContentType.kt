/*
 * Turns a per-member content-type function into an index-based one by looking up the member at
 * each index.
 */
package com.peldavo.claw.pages.groupmanage.view

import com.peldavo.claw.pages.conversationlist.model.GroupMember

internal class GroupAdminPickerContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<GroupMember>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
