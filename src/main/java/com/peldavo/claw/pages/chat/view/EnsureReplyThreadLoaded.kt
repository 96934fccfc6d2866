/*
 * Suspending helper that asks the view model to load a reply thread, but only when a target id is
 * present.
 */
package com.peldavo.claw.pages.chat.view

import com.peldavo.claw.pages.chat.viewmodel.ChatViewModel

internal suspend fun ensureReplyThreadLoadedIfNeeded(
    replyTargetId: String?,
    viewModel: ChatViewModel,
) {
    // A null id skips the call.
    replyTargetId?.let { viewModel.ensureReplyThreadLoaded(it, true) }
}
