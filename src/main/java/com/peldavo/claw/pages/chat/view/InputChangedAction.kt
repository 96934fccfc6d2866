/*
 * Builds the input change callback: it clears any pending requested cursor position, records the
 * new selection range, prunes mentions, then forwards the text to the view model. The pruning is a
 * plain substring test, so a mention named Ann survives text containing @Annie.
 */
package com.peldavo.claw.pages.chat.view

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import com.peldavo.claw.pages.chat.viewmodel.ChatViewModel
import com.peldavo.claw.pages.chat.viewmodel.GroupMentionMember

internal fun InputChangedAction(
    viewModel: ChatViewModel,
    requestedSelection: MutableState<Int?>,
    inputSelection: MutableState<TextRange>,
    selectedMentions: MutableState<List<GroupMentionMember>>
): (String, Int, Int) -> Unit = { value, start, end ->
    requestedSelection.value = null
    inputSelection.value = TextRange(start, end)
    // Keep only mentions whose "@name" token is still present in the text
    selectedMentions.value = selectedMentions.value.filter { mention ->
        value.contains("@${mention.displayName}")
    }
    viewModel.onInputChanged(value)
}
