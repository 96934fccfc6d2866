/*
 * Ends a conversation-list fetch: each SDK conversation is mapped with toConversation, nulls are
 * dropped, the rest are sorted newest lastMessageTime first, and the suspended caller is resumed.
 */
package com.peldavo.claw.common.network.im.tencent

import com.peldavo.claw.pages.conversationlist.model.Conversation
import com.tencent.imsdk.v2.V2TIMConversation
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class GetConversationsCallback(
    private val cont: Continuation<List<Conversation>>,
) : (List<V2TIMConversation>) -> Unit {
    override fun invoke(conversations: List<V2TIMConversation>) {
        val result = conversations.mapNotNull { it.toConversation() }
            .sortedByDescending { it.lastMessageTime }

        cont.resume(result)
    }
}
