/*
 * Closes the message context menu by clearing the shared selected-message state to null.
 */
package com.peldavo.claw.pages.chat.view

import androidx.compose.runtime.MutableState
import com.peldavo.claw.pages.chat.model.Message

internal class ClearContextMenuMessageAction(
    private val contextMenuMessage: MutableState<Message?>
) : () -> Unit {
    override fun invoke() {
        contextMenuMessage.value = null
    }
}
