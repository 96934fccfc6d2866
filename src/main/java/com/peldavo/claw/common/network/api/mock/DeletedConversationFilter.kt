/*
 * Predicate that is true when the conversation id is in the shared
 * MockApiService.deletedConversations set, which is consulted on every call.
 */
package com.peldavo.claw.common.network.api.mock

import com.peldavo.claw.pages.conversationlist.model.Conversation

/** 判断是否在已删除会话集合中 */
internal object DeletedConversationFilter : (Conversation) -> Boolean {
    override fun invoke(c: Conversation): Boolean = MockApiService.deletedConversations.contains(c.id)
}
