/*
 * Holds the single pending join-dialog request as a StateFlow: show publishes a trimmed payload,
 * with inviteId falling back to the inviter, and dismiss clears it to null.
 */
package com.peldavo.claw.features.groupinvite

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object GroupInviteDialogController {
    private val _request = MutableStateFlow<GroupInvitePayload?>(null)
    val request: StateFlow<GroupInvitePayload?> = _request.asStateFlow()

    fun show(groupId: String, inviterId: String, inviteId: String = inviterId) {
        val cleanGroupId = groupId.trim()
        val cleanInviterId = inviterId.trim()
        val cleanInviteId = inviteId.trim().ifBlank { cleanInviterId }
        // Blank group or inviter ids leave the current request unchanged rather than clearing it.
        if (cleanGroupId.isNotBlank() && cleanInviterId.isNotBlank()) {
            _request.value = GroupInvitePayload(
                groupId = cleanGroupId,
                inviterId = cleanInviterId,
                inviteId = cleanInviteId
            )
        }
    }

    fun dismiss() {
        _request.value = null
    }
}
