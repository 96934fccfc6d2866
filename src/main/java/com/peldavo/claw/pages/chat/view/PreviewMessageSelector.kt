/*
 * Marks a message for media preview by writing its id into shared state, replacing any earlier
 * selection.
 */
package com.peldavo.claw.pages.chat.view

import androidx.compose.runtime.MutableState
import com.peldavo.claw.pages.chat.model.Message

internal class PreviewMessageSelector(
    private val previewingMediaId: MutableState<String?>,
) : (Message) -> Unit {
    override fun invoke(previewMessage: Message) { previewingMediaId.value = previewMessage.id }
}
