/*
 * Opens a message's context menu by storing the target message and copying the message's current
 * window offset and size into the menu's anchor state.
 */
package com.peldavo.claw.pages.chat.view

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.chat.model.MessageType

internal class MessageContextMenuAction(
    private val displayMessage: Message,
    private val message: Message,
    private val contextMenuMessageState: MutableState<Message?>,
    private val messageWindowOffsetState: MutableState<IntOffset>,
    private val contextMenuAnchorOffsetState: MutableState<IntOffset>,
    private val messageSizeState: MutableState<IntSize>,
    private val contextMenuAnchorSizeState: MutableState<IntSize>
) : () -> Unit {
    override fun invoke() {
        openContextMenu()
    }

    private fun openContextMenu() {
        // Retracted and system messages get no menu. The check reads displayMessage, but the
        // stored target is message, a separate parameter.
        if (!displayMessage.isRetracted && displayMessage.type != MessageType.SYSTEM) {
            contextMenuMessageState.value = message
            // IntOffset and IntSize are value types, so later layout updates to the message do not
            // move an open menu.
            contextMenuAnchorOffsetState.value = messageWindowOffsetState.value
            contextMenuAnchorSizeState.value = messageSizeState.value
        }
    }
}
