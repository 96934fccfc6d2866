/*
 * Returns null as the content type for each index, though reading items still throws on an
 * out-of-range index.
 */
package com.peldavo.claw.pages.chat.view

import com.peldavo.claw.pages.conversationlist.model.Conversation

internal class IndexedItemContentTypeLambda(
    private val items: List<Conversation>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Nothing? {
        items[index]
        return null
    }
}
