/*
 * Composable that passes the invitable friends and the current selection to InviteFriendList,
 * together with a remembered handler that toggles a friend's selection.
 */
package com.peldavo.claw.pages.chat.view

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.peldavo.claw.pages.friends.model.Friend

@Composable
internal fun InviteFriendPicker(
    invitableFriends: State<List<Friend>>,
    selectedInviteIds: androidx.compose.runtime.MutableState<Set<String>>,
) {
    // Both state values are read here, so this picker recomposes when either the friend list or
    // the selection changes.
    InviteFriendList(
        invitableFriends.value,
        selectedInviteIds.value,
        remember { ToggleInviteSelectionAction(selectedInviteIds) },
    )
}
