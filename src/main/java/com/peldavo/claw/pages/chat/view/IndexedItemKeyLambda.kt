/*
 * Adapts a key function that takes an index and an item into one that takes only an index, by
 * looking the item up in items before calling key.
 */
package com.peldavo.claw.pages.chat.view

import com.peldavo.claw.pages.conversationlist.model.Conversation

internal class IndexedItemKeyLambda(
    private val key: Function2<Int, Conversation, Any?>,
    private val items: List<Conversation>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? =
        key.invoke(index, items[index])
}
