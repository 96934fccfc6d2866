/*
 * Content-type function that returns null for every index, after an items lookup that throws for
 * an out-of-range index.
 */
package com.peldavo.claw.pages.chatsearch.view

import com.peldavo.claw.pages.chat.model.Message

internal class ChatSearchItemType(
    private val items: List<Message>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
