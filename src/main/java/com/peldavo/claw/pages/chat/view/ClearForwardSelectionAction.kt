/*
 * Builds a callback that leaves message selection mode and empties the selected id set, in that
 * order.
 */
package com.peldavo.claw.pages.chat.view

import androidx.compose.runtime.MutableState

internal fun ClearForwardSelectionAction(
    forwardSelectingMessages: MutableState<Boolean>,
    forwardSelectedMessageIds: MutableState<Set<String>>
): () -> Unit = {
    forwardSelectingMessages.value = false
    forwardSelectedMessageIds.value = emptySet()
}
