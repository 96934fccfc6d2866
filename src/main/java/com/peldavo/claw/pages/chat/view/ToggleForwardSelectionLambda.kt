/*
 * Adds or removes one message's id in the shared set of messages chosen for forwarding.
 */
package com.peldavo.claw.pages.chat.view

import androidx.compose.runtime.MutableState

import com.peldavo.claw.pages.chat.model.Message

internal class ToggleForwardSelectionLambda(
    private val canSelectForwardMessage: Boolean,
    private val isForwardSelected: Boolean,
    private val message: Message,
    private val forwardSelectedMessageIdsState: MutableState<Set<String>>,
) : () -> Unit {

    override fun invoke() {
        // Messages that cannot be selected are ignored.
        if (!canSelectForwardMessage) return
        // Direction follows the captured isForwardSelected, not the current set; {a} plus b gives
        // {a, b}.
        forwardSelectedMessageIdsState.value = if (isForwardSelected) {
            forwardSelectedMessageIdsState.value - message.id
        } else {
            forwardSelectedMessageIdsState.value + message.id
        }
    }
}
