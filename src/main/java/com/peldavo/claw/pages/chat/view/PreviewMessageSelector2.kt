/*
 * Selects a message for media preview by storing its id in shared state, overwriting whatever id
 * was there.
 */
package com.peldavo.claw.pages.chat.view

import androidx.compose.runtime.MutableState
import com.peldavo.claw.pages.chat.model.Message

internal class PreviewMessageSelector2(
    private val previewingMediaId: MutableState<String?>,
) : (Message) -> Unit {
    override fun invoke(previewMessage: Message) { previewingMediaId.value = previewMessage.id }
}
