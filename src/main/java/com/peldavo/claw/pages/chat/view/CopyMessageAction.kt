/*
 * Copies a message's text to the clipboard as plain text labelled "message", then closes the
 * context menu; with a null clipboard manager the copy is skipped but the menu still closes.
 */
package com.peldavo.claw.pages.chat.view

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.runtime.MutableState
import com.peldavo.claw.pages.chat.model.Message

internal class CopyMessageAction(
    private val clipboardManager: ClipboardManager?,
    private val copyText: String,
    private val contextMenuMessage: MutableState<Message?>
) : () -> Unit {
    override fun invoke() {
        clipboardManager?.setPrimaryClip(ClipData.newPlainText("message", copyText))
        contextMenuMessage.value = null
    }
}
