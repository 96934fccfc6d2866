/*
 * Exposes the view model's resolveSenderAvatar as a (Message) -> String function object for search
 * rows, with no logic of its own.
 */
package com.peldavo.claw.pages.chatsearch.view

import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.chatsearch.viewmodel.ChatSearchViewModel

internal class ChatSearchSenderAvatarResolver(
    private val viewModel: ChatSearchViewModel,
) : (Message) -> String {
    override fun invoke(input: Message): String = viewModel.resolveSenderAvatar(input)
}
