/*
 * Item key taken from the message id; the index is ignored.
 */
package com.peldavo.claw.pages.chatsearch.view

import com.peldavo.claw.pages.chat.model.Message

internal object ChatSearchMessageKey : (Int, Message) -> Any {
    override fun invoke(index: Int, item: Message): Any = item.id
}
