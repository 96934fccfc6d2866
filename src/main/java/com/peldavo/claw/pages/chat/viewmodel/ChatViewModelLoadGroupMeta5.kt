/*
 * Failure callback for the claw profile fetch. When the request is still current and the
 * conversation is unchanged, it clears the current user's claw identity set.
 */
package com.peldavo.claw.pages.chat.viewmodel

import kotlin.jvm.internal.Lambda

internal class ChatViewModelLoadGroupMeta5(
    private val requestToken: Long,
    private val viewModel: ChatViewModel,
    private val groupId: String
) : Lambda<Unit>(1), Function1<Throwable, Unit> {

    override fun invoke(it: Throwable) {
        if (requestToken != viewModel.groupMetaLoadToken) return
        if (groupId != viewModel.state.conversationId) return
        viewModel.currentUserLobsterIds = emptySet()
    }
}
