/*
 * Deletes a friend or lobster relationship through the view model's api, then deletes the
 * conversation with that user. Lobster deletion tries several candidate keys in turn. Failures
 * before the conversation step are thrown, while the outcome of the conversation delete is
 * returned as a Result.
 */
package com.peldavo.claw.pages.frienddetail.viewmodel

import com.peldavo.claw.R
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.friends.model.Friend

internal suspend fun FriendDetailViewModel.deleteFriendAndConversation(
    target: Friend,
    targetIsLobster: Boolean,
): Result<Unit> {
    val currentUserId = AuthState.userId()
    val targetUserId = target.userId.trim()
    // A blank id after trimming stops the call before any api request.
    if (targetUserId.isBlank()) {
        throw IllegalStateException(L10n.text(R.string.common_error_unknown))
    }
    if (!targetIsLobster) {
        api.deleteFriend(currentUserId, targetUserId)
    } else {
        // A failed lobster lookup is kept as a failure and becomes a null profile through
        // getOrNull.
        val viaLobsterProfile =
            runCatching {
                api.getLobsters(currentUserId).firstOrNull { profile ->
                    isSameLobsterTarget(profile, targetUserId)
                }
            }

        // Try each candidate key until one delete succeeds.
        var lastError: Throwable? = null
        var deleted = false
        for (candidate in buildLobsterDeleteCandidates(
            targetUserId,
            viaLobsterProfile.getOrNull(),
        )) {
            val attempt = runCatching { api.deleteLobster(currentUserId, candidate) }
            if (attempt.isSuccess) {
                deleted = true
                break
            }
            lastError = attempt.exceptionOrNull()
        }
        // If every candidate failed, the last error is rethrown. An empty candidate list gives the
        // generic unknown error.
        if (!deleted) {
            throw lastError
                ?: IllegalStateException(L10n.text(R.string.common_error_unknown))
        }
    }

    // Reached only after the relationship delete succeeded. An error here is wrapped in the
    // Result, not thrown.
    return runCatching {
        api.deleteConversation(currentUserId, targetUserId)
    }
}
