/*
 * Predicate that matches a Message whose id equals the held draft's clientMessageId, which is read
 * on each call.
 */
package com.peldavo.claw.common.network.api.mock

import com.peldavo.claw.pages.chat.model.LocalMediaDraft
import com.peldavo.claw.pages.chat.model.Message

/** ClientMessageId 精确匹配 */
internal class ClientMessageIdMatcher(private val draft: LocalMediaDraft) : (Message) -> Boolean {
    override fun invoke(it: Message): Boolean = it.id == draft.clientMessageId
}
