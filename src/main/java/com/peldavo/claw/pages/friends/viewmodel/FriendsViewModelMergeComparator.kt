/*
 * Orders friends by a display key through natural, case-sensitive string comparison.
 */
package com.peldavo.claw.pages.friends.viewmodel

import com.peldavo.claw.pages.friends.model.Friend
import kotlin.comparisons.compareValues

private class FriendsViewModelMergeComparator : Comparator<Friend> {
    override fun compare(
        left: Friend,
        right: Friend
    ): Int = compareValues(
        a = left.sortKey(),
        b = right.sortKey()
    )

    /**
     * Uses the first non-blank of nickname, userCode and userId. For example, nickname " " with
     * userCode "c9" sorts under "c9".
     */
    private fun Friend.sortKey(): String = nickname?.takeIf { it.isNotBlank() }
        ?: userCode?.takeIf { it.isNotBlank() }
        ?: userId
}
