/*
 * Turns an (index, message) key function into an index-only key by looking the message up in
 * items.
 */
package com.peldavo.claw.pages.chatsearch.view

import com.peldavo.claw.pages.chat.model.Message

internal class ChatSearchItemKey(
    private val key: (Int, Message) -> Any,
    private val items: List<Message>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
