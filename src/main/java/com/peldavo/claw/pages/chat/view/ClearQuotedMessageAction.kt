/*
 * Wraps the view model's quoted-message clearing in a no-argument callback.
 */
package com.peldavo.claw.pages.chat.view

import com.peldavo.claw.pages.chat.viewmodel.ChatViewModel

internal fun ClearQuotedMessageAction(viewModel: ChatViewModel): () -> Unit = { viewModel.clearQuotedMessage() }
