/*
 * Deletes a friend or lobster on the server, then deletes the matching conversation. For lobster
 * targets, each candidate id is tried in order until one delete succeeds, and the last failure is
 * rethrown if none does. Other targets go through deleteFriend, whose exceptions propagate
 * directly. Only the conversation deletion is wrapped in a Result, so a failure there is returned
 * after the contact is already gone.
 */
package com.peldavo.claw.pages.friends.viewmodel

import com.peldavo.claw.R
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.friends.model.Friend

internal suspend fun FriendsViewModel.deleteFriendRequest(
    target: Friend?,
    requestedId: String
): Result<Unit> {
    val selfUserId = AuthState.userId()
    // The trimmed id of the target wins. A null or blank id falls back to requestedId, which is
    // used untrimmed.
    val targetId = target?.userId?.trim().orEmpty().ifBlank {
        requestedId
    }

    // Either check is enough. The prefix check ignores case, so "LOBSTER_7" also counts as a
    // lobster.
    val isLobsterTarget = (target != null && isLobsterFriendEntry(target)) ||
        targetId.startsWith(prefix = "lobster_", ignoreCase = true)
    if (isLobsterTarget) {
        var lastFailure: Throwable? = null
        var removed = false
        val candidates = buildLobsterDeleteCandidates(targetLobsterId = targetId)
        // Try each candidate id until one delete succeeds.
        for (lobsterId in candidates) {
            val result = runCatching {
                api.deleteLobster(
                    userId = selfUserId,
                    lobsterId = lobsterId
                )
            }
            if (result.isSuccess) {
                removed = true
                break
            }
            lastFailure = result.exceptionOrNull()
        }
        if (!removed) {
            // If there were no candidates, lastFailure is still null and a generic unknown error
            // is thrown.
            throw lastFailure ?: IllegalStateException(L10n.text(R.string.common_error_unknown))
        }
    } else {
        api.deleteFriend(
            userId = selfUserId,
            targetId = targetId
        )
    }

    return runCatching {
        api.deleteConversation(
            userId = selfUserId,
            conversationId = targetId
        )
    }
}
