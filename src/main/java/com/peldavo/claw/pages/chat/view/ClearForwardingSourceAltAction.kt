/*
 * Callable object whose body matches ClearForwardingSourceAction line for line: it empties the
 * forwarding source messages and sets the merged flag to false.
 */
package com.peldavo.claw.pages.chat.view

import androidx.compose.runtime.MutableState
import com.peldavo.claw.pages.chat.model.Message

internal class ClearForwardingSourceAltAction(
    forwardingSourceMessages: MutableState<List<Message>>,
    forwardingSourceMerged: MutableState<Boolean>,
) : Function0<Unit> {
    private val forwardingSourceMessages: MutableState<List<Message>> = forwardingSourceMessages
    private val forwardingSourceMerged: MutableState<Boolean> = forwardingSourceMerged

    override fun invoke() {
        forwardingSourceMessages.value = emptyList()
        // Clearing both states together stops the list and the merged flag from disagreeing after
        // a reset.
        forwardingSourceMerged.value = false
    }
}
