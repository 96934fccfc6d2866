/*
 * Handler that adds or removes a friend id in the invite selection set.
 */
package com.peldavo.claw.pages.chat.view

internal class ToggleInviteSelectionAction(
    private val selectedInviteIds: androidx.compose.runtime.MutableState<Set<String>>,
) : (String) -> Unit {
    override fun invoke(friendId: String) {
        val current = selectedInviteIds.value
        // Assigning a new set lets the state register the change; for example, {a, b} with b gives
        // {a}, and with c gives {a, b, c}.
        selectedInviteIds.value = if (friendId in current) current - friendId else current + friendId
    }
}
