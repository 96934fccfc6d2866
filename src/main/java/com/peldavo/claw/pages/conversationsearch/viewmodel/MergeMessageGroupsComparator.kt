/*
 * Sorts message search groups newest first: the second argument's latest timestamp is compared
 * against the first's.
 */
package com.peldavo.claw.pages.conversationsearch.viewmodel

internal class MergeMessageGroupsComparator : Comparator<ConversationMessageSearchResult> {
    override fun compare(o: ConversationMessageSearchResult, o1: ConversationMessageSearchResult): Int {
        return o1.latestMessage.timestamp.compareTo(o.latestMessage.timestamp)
    }
}
