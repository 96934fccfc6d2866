/*
 * Wraps the view model's friend verification request send in a no-argument callback.
 */
package com.peldavo.claw.pages.chat.view

import com.peldavo.claw.pages.chat.viewmodel.ChatViewModel

internal fun SendFriendVerificationRequestAction(viewModel: ChatViewModel): () -> Unit =
    { viewModel.sendFriendVerificationRequest() }
