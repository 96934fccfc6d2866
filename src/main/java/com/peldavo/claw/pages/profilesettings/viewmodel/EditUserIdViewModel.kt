/*
 * Manages the signed-in user's user code on the edit screen: the current code, the typed input,
 * how many changes are left, and an availability status with its message. refresh loads the
 * current code and remaining count. updateInput checks the input's format locally, then after a
 * pause asks the server whether it is available and searches for another user holding it. submit
 * runs the same local checks, checks once more with the server, then updates and refreshes. A
 * request token, plus a comparison with the current input, discards check results that newer input
 * has made stale.
 */
package com.peldavo.claw.pages.profilesettings.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope
import com.peldavo.claw.R
import com.peldavo.claw.common.base.BaseViewModel
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.network.api.UserSearchResult
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.profile.api.ProfileApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class EditUserIdViewModel(
    private val api: ProfileApi = ProfileApi(),
) : BaseViewModel() {

    private companion object {
        /**
         * Applied to trimmed input: 4 to 20 ASCII letters, digits or underscores, so "ab_1" passes
         * while "ab" and "a-bc" fail.
         */
        private val USER_CODE_REGEX = Regex("^[A-Za-z0-9_]{4,20}$")
        /**
         * Each keystroke cancels the pending job, so only input left unchanged for this long
         * reaches the server.
         */
        private const val CHECK_DEBOUNCE_MS = 500L
    }

    var input by mutableStateOf("")
        private set
    var remainingChanges by mutableStateOf(0)
        private set
    var availabilityStatus by mutableStateOf(UserIdAvailabilityStatus.IDLE)
        private set
    var availabilityMessage by mutableStateOf("")
        private set
    var isCheckingAvailability by mutableStateOf(false)
        private set

    /**
     * Comparisons against this code ignore case, so typing "Alice" when the code is "alice" counts
     * as unchanged.
     */
    private var currentUserCode by mutableStateOf("")
    private var checkAvailabilityJob: Job? = null

    // Bumped on every change so results of outdated availability checks are ignored.
    private var availabilityRequestToken = 0L

    /**
     * Needs a confirmed AVAILABLE result for a code that differs from the current one, with no
     * check running and at least one change left.
     */
    val canSubmit: Boolean
        get() {
            val normalized = input.trim()
            return normalized.isNotBlank() &&
                !normalized.equals(currentUserCode, ignoreCase = true) &&
                availabilityStatus == UserIdAvailabilityStatus.AVAILABLE &&
                !isCheckingAvailability &&
                remainingChanges > 0
        }

    /**
     * Looser than canSubmit: availability is not required here, because submit reports why it
     * refuses.
     */
    val canTrySubmit: Boolean
        get() {
            val normalized = input.trim()
            return normalized.isNotBlank() &&
                !isCheckingAvailability &&
                remainingChanges > 0
        }

    /**
     * Cancelling the job and bumping the token makes any in-flight check drop its result. Without
     * a session all state is cleared.
     */
    fun refresh() {
        checkAvailabilityJob?.cancel()
        availabilityRequestToken++
        if (!AuthState.hasSession()) {
            input = ""
            remainingChanges = 0
            currentUserCode = ""
            resetAvailabilityState()
            return
        }
        launch(false, {
            val userId = AuthState.userId()
            val profile = api.getProfile(userId)
            // Falls back to the profile id when the profile has no user code.
            val userCode = profile.userCode.ifBlank { profile.id }
            // Checking the current code gives a remaining count that is preferred over the
            // profile's; if that call fails, the null falls back to the profile count.
            val checkedRemaining = runCatching {
                api.checkUserIdAvailability(userId, userCode).remainingModifyCount
            }.getOrNull()
            RefreshSnapshot(
                currentUserCode = userCode,
                profileRemainingChanges = profile.userIdChangesRemaining,
                checkedRemainingChanges = checkedRemaining,
            )
        }, { snapshot ->
            currentUserCode = snapshot.currentUserCode
            input = currentUserCode
            // Negative counts clamp to zero, e.g. no checked count and a profile count of -1 gives
            // 0.
            remainingChanges = (snapshot.checkedRemainingChanges ?: snapshot.profileRemainingChanges).coerceAtLeast(0)
            resetAvailabilityState()
        })
    }

    fun updateInput(value: String) {
        input = value
        checkAvailabilityJob?.cancel()
        availabilityRequestToken++

        val normalized = value.trim()
        // Blank input clears the status; input equal to the current code shows the "same" message.
        // Neither case sends a request.
        if (normalized.isBlank() || normalized.equals(currentUserCode, ignoreCase = true)) {
            if (normalized.isBlank()) {
                resetAvailabilityState()
            } else {
                availabilityStatus = UserIdAvailabilityStatus.IDLE
                availabilityMessage = L10n.text(R.string.pages_edit_userid_same)
                isCheckingAvailability = false
            }
            return
        }

        // Format failures are shown at once without any network call.
        if (!USER_CODE_REGEX.matches(normalized)) {
            isCheckingAvailability = false
            availabilityStatus = UserIdAvailabilityStatus.INVALID
            availabilityMessage = L10n.text(R.string.pages_edit_userid_invalid)
            return
        }

        // Captured so the coroutine can tell whether another change happened while it waited.
        val requestToken = availabilityRequestToken
        availabilityStatus = UserIdAvailabilityStatus.CHECKING
        availabilityMessage = L10n.text(R.string.pages_edit_userid_checking)
        isCheckingAvailability = true
        checkAvailabilityJob = viewModelScope.launch {
            delay(CHECK_DEBOUNCE_MS)
            if (!AuthState.hasSession()) {
                return@launch
            }
            val result = runCatching {
                api.checkUserIdAvailability(AuthState.userId(), normalized)
            }
            // Stale if any later change bumped the token or the input no longer matches the
            // checked text; state is left to the newer request.
            if (requestToken != availabilityRequestToken || input.trim() != normalized) {
                return@launch
            }
            result.onSuccess { check ->
                remainingChanges = check.remainingModifyCount.coerceAtLeast(0)
                if (!check.available) {
                    availabilityStatus = UserIdAvailabilityStatus.UNAVAILABLE
                    availabilityMessage = L10n.text(R.string.pages_edit_userid_taken)
                } else {
                    // Even when the server reports the code available, a search can find another
                    // user holding it. A failed search counts as not occupied.
                    val occupied = runCatching {
                        api.searchUser(AuthState.userId(), normalized)
                    }.getOrNull()?.takeIf { result ->
                        isOccupiedByOtherUser(result, normalized)
                    } != null
                    // The search suspends again, so staleness is checked a second time before
                    // writing status.
                    if (requestToken != availabilityRequestToken || input.trim() != normalized) {
                        return@launch
                    }
                    if (occupied) {
                        availabilityStatus = UserIdAvailabilityStatus.UNAVAILABLE
                        availabilityMessage = L10n.text(R.string.pages_edit_userid_taken)
                    } else {
                        availabilityStatus = UserIdAvailabilityStatus.AVAILABLE
                        availabilityMessage = L10n.text(R.string.pages_edit_userid_available)
                    }
                }
            }.onFailure {
                availabilityStatus = UserIdAvailabilityStatus.ERROR
                availabilityMessage = L10n.text(R.string.pages_edit_userid_check_failed)
            }
            // Only reached when the result was not stale; a stale job leaves the flag to the newer
            // request.
            isCheckingAvailability = false
        }
    }

    fun submit(onSuccess: () -> Unit) {
        // Guards run in this order: format, remaining count, same code, check in progress, then
        // confirmed availability.
        if (!AuthState.hasSession()) return
        val normalized = input.trim()
        val takenMessage = L10n.text(R.string.pages_edit_userid_taken)
        val noChangesMessage = L10n.text(R.string.pages_edit_userid_no_changes)
        val sameMessage = L10n.text(R.string.pages_edit_userid_same)

        if (!USER_CODE_REGEX.matches(normalized)) {
            emitError(L10n.text(R.string.pages_edit_userid_invalid))
            return
        }
        if (remainingChanges <= 0) {
            emitError(noChangesMessage)
            return
        }
        if (normalized.equals(currentUserCode, ignoreCase = true)) {
            emitError(sameMessage)
            return
        }
        if (availabilityStatus == UserIdAvailabilityStatus.CHECKING || isCheckingAvailability) {
            emitError(L10n.text(R.string.pages_edit_userid_checking))
            return
        }
        if (availabilityStatus != UserIdAvailabilityStatus.AVAILABLE) {
            // Repeats the last status message, or the taken message if that is blank.
            emitError(availabilityMessage.ifBlank { L10n.text(R.string.pages_edit_userid_taken) })
            return
        }
        // Marks the request as running, which turns canSubmit and canTrySubmit false until a
        // result lambda clears it.
        isCheckingAvailability = true
        launch(false, {
            // Fresh check just before updating. Thrown messages carry the text the error lambda
            // compares against.
            val check = api.checkUserIdAvailability(AuthState.userId(), normalized)
            remainingChanges = check.remainingModifyCount.coerceAtLeast(0)
            if (remainingChanges <= 0) {
                throw IllegalStateException(noChangesMessage)
            }
            if (!check.available) {
                availabilityStatus = UserIdAvailabilityStatus.UNAVAILABLE
                availabilityMessage = takenMessage
                throw IllegalStateException(takenMessage)
            }
            // The update's exception is held instead of thrown so the code can look for a more
            // specific reason first.
            val updateError = runCatching {
                api.updateUserId(AuthState.userId(), normalized)
            }.exceptionOrNull()
            if (updateError == null) {
                return@launch
            }
            // The update failed: check again to report a more specific reason when possible.
            val occupiedAfterCheck = runCatching {
                api.checkUserIdAvailability(AuthState.userId(), normalized)
            }.getOrNull()
            if (occupiedAfterCheck != null) {
                remainingChanges = occupiedAfterCheck.remainingModifyCount.coerceAtLeast(0)
                if (remainingChanges <= 0) {
                    throw IllegalStateException(noChangesMessage)
                }
                if (!occupiedAfterCheck.available) {
                    availabilityStatus = UserIdAvailabilityStatus.UNAVAILABLE
                    availabilityMessage = takenMessage
                    throw IllegalStateException(takenMessage)
                }
                // Same search test as in updateInput. Here a failed search counts as not occupied
                // by another user.
                val occupiedByOtherUser = runCatching {
                    api.searchUser(AuthState.userId(), normalized)
                }.getOrNull()?.let { result ->
                    isOccupiedByOtherUser(result, normalized)
                } == true
                if (occupiedByOtherUser) {
                    availabilityStatus = UserIdAvailabilityStatus.UNAVAILABLE
                    availabilityMessage = takenMessage
                    throw IllegalStateException(takenMessage)
                }
            }
            // A blank message becomes the generic check-failed text. A message equal to the taken
            // text is normalized to it. Any other message rethrows the original error.
            val normalizedError = updateError.message.orEmpty().trim()
            if (normalizedError.isBlank()) {
                throw IllegalStateException(L10n.text(R.string.pages_edit_userid_check_failed))
            }
            if (normalizedError.equals(takenMessage, ignoreCase = true)) {
                throw IllegalStateException(takenMessage)
            }
            throw updateError
        }, {
            // Reloads the new code and remaining count before handing control to the caller.
            isCheckingAvailability = false
            refresh()
            onSuccess()
        }, {
            isCheckingAvailability = false
            // A "taken" failure marks the status UNAVAILABLE, so canSubmit stays false until the
            // input changes.
            if (it.message.orEmpty().trim().equals(takenMessage, ignoreCase = true)) {
                availabilityStatus = UserIdAvailabilityStatus.UNAVAILABLE
                availabilityMessage = takenMessage
            }
        })
    }

    override fun onCleared() {
        checkAvailabilityJob?.cancel()
        super.onCleared()
    }

    /**
     * Carries the loaded values from the background block to the step that applies them.
     * checkedRemainingChanges is null when that check failed.
     */
    private data class RefreshSnapshot(
        val currentUserCode: String,
        val profileRemainingChanges: Int,
        val checkedRemainingChanges: Int?,
    )

    private fun resetAvailabilityState() {
        availabilityStatus = UserIdAvailabilityStatus.IDLE
        availabilityMessage = ""
        isCheckingAvailability = false
    }

    /**
     * True when the result's userId or userCode equals the candidate, ignoring case and
     * surrounding spaces, and the userId is not the signed-in user's. For example, userId "u2",
     * userCode "bob" and candidate "Bob" gives true for user "u1" and false for "u2".
     */
    private fun isOccupiedByOtherUser(
        result: UserSearchResult,
        candidate: String,
    ): Boolean {
        val normalizedCandidate = candidate.trim()
        if (normalizedCandidate.isBlank()) return false
        val matchesCandidate =
            result.userId.trim().equals(normalizedCandidate, ignoreCase = true) ||
                result.userCode.trim().equals(normalizedCandidate, ignoreCase = true)
        if (!matchesCandidate) return false
        return !result.userId.trim().equals(AuthState.userId().trim(), ignoreCase = true)
    }
}
