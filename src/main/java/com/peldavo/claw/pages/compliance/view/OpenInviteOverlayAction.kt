/*
 * Click handler that forwards the group flag, the invite keyword, the selected invite id set and
 * the overlay visibility flag to openInviteOverlay on each invoke. It passes the mutable holders
 * rather than their values, so any change to them is left to that function.
 */
package com.peldavo.claw.pages.compliance.view

import androidx.compose.runtime.MutableState

internal class OpenInviteOverlayAction(
    private val isGroupConversation: Boolean,
    private val inviteKeywordState: MutableState<String>,
    private val selectedInviteIdsState: MutableState<Set<String>>,
    private val showInviteOverlayState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        openInviteOverlay(
            isGroupConversation = isGroupConversation,
            inviteKeywordState = inviteKeywordState,
            selectedInviteIdsState = selectedInviteIdsState,
            showInviteOverlayState = showInviteOverlayState
        )
    }
}
