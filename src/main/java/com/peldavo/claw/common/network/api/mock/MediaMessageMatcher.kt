/*
 * Predicate that matches a message whose id equals the draft's clientMessageId, usable with find,
 * indexOfFirst or removeAll on message lists.
 */
package com.peldavo.claw.common.network.api.mock

import com.peldavo.claw.pages.chat.model.LocalMediaDraft
import com.peldavo.claw.pages.chat.model.Message

internal class MediaMessageMatcher(
    private val draft: LocalMediaDraft,
) : (Message) -> Boolean {
    override fun invoke(msg: Message): Boolean = msg.id == draft.clientMessageId
}
