/*
 * Dismiss callback for the action menu that sets the shared visibility flag to false, whatever it
 * was before.
 */
package com.peldavo.claw.pages.conversationlist.view

import androidx.compose.runtime.MutableState

internal class ConversationActionMenuDismiss(private val showActionMenu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showActionMenu.value = false
    }
}
