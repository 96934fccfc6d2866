/*
 * Handler that sends the current rename text to the view model as the new group name.
 */
package com.peldavo.claw.pages.chat.view

import com.peldavo.claw.pages.chat.viewmodel.ChatViewModel

internal class RenameGroupAction(
    private val viewModel: ChatViewModel,
    private val renameValue: androidx.compose.runtime.MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The text goes through unchanged, with no trimming or empty check.
        viewModel.updateGroupName(renameValue.value)
    }
}
