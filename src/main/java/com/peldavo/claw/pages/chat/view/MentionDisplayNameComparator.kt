/*
 * Breaks ties left by a previous comparator by comparing mention members' display names lowercased
 * under Locale.ROOT, so the order ignores case and does not depend on the device locale.
 */
package com.peldavo.claw.pages.chat.view

import com.peldavo.claw.pages.chat.viewmodel.GroupMentionMember
import java.util.Comparator
import java.util.Locale

internal class MentionDisplayNameComparator<T>(
    private val previous: Comparator<Any?>,
) : Comparator<Any?> {
    override fun compare(
        o1: Any?,
        o2: Any?,
    ): Int {
        var result = previous.compare(o1, o2)
        // Any nonzero earlier result is returned unchanged.
        if (result != 0) return result
        val a = (o1 as GroupMentionMember).displayName.lowercase(
            Locale.ROOT,
        )
        val b = (o2 as GroupMentionMember).displayName.lowercase(
            Locale.ROOT,
        )
        result = compareValues(a, b)
        return result
    }
}
