/*
 * Comparator that orders conversations by lastMessageTime, newest first, by passing o2 before o1
 * to compareValues; equal times compare as 0.
 */
package com.peldavo.claw.common.network.api.mock

import com.peldavo.claw.pages.conversationlist.model.Conversation

import kotlin.comparisons.compareValues

/** lastMessageTime 降序,新消息在前 */
class ConversationLastMessageTimeDesc : Comparator<Conversation> {
    override fun compare(o1: Conversation, o2: Conversation): Int = compareValues(o2.lastMessageTime, o1.lastMessageTime)
}
