/*
 * Orders message search results by latest message timestamp, descending, by comparing the
 * arguments in swapped order.
 */
package com.peldavo.claw.pages.conversationsearch.viewmodel

internal class MessageSearchResultComparator : Comparator<ConversationMessageSearchResult> {
    override fun compare(o: ConversationMessageSearchResult, o1: ConversationMessageSearchResult): Int {
        return o1.latestMessage.timestamp.compareTo(o.latestMessage.timestamp)
    }
}
