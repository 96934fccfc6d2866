/*
 * Click handler that hands the group flag, the remove permission state and the remove overlay's
 * keyword, selected id set and visibility holders to openRemoveOverlay on each invoke.
 * canRemoveMembersState is a read-only State, while the other three holders are mutable.
 */
package com.peldavo.claw.pages.compliance.view

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class OpenRemoveOverlayAction(
    private val isGroupConversation: Boolean,
    private val canRemoveMembersState: State<Boolean>,
    private val removeKeywordState: MutableState<String>,
    private val selectedRemoveIdsState: MutableState<Set<String>>,
    private val showRemoveOverlayState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        openRemoveOverlay(
            isGroupConversation = isGroupConversation,
            canRemoveMembersState = canRemoveMembersState,
            removeKeywordState = removeKeywordState,
            selectedRemoveIdsState = selectedRemoveIdsState,
            showRemoveOverlayState = showRemoveOverlayState
        )
    }
}
