/*
 * A key function that returns the message's id as its key.
 */
package com.peldavo.claw.pages.chat.view

import com.peldavo.claw.pages.chat.model.Message

internal object MessageIdKey : (Message) -> Any {

    override fun invoke(message: Message): Any {
        return message.id
    }

}
