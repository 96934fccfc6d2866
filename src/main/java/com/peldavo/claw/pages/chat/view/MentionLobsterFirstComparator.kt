/*
 * Orders mention members with isLobster true before false ones by swapping the arguments, because
 * false sorts before true.
 */
package com.peldavo.claw.pages.chat.view

import com.peldavo.claw.pages.chat.viewmodel.GroupMentionMember
import java.util.Comparator

internal class MentionLobsterFirstComparator<T> : Comparator<Any?> {
    override fun compare(
        o1: Any?,
        o2: Any?,
    ): Int = compareValues((o2 as GroupMentionMember).isLobster, (o1 as GroupMentionMember).isLobster)
}
