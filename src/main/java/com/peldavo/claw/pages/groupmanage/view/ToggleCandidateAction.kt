/*
 * Toggles one user id in the shared candidate selection and keeps the number selected at or below
 * the available admin slots.
 */
package com.peldavo.claw.pages.groupmanage.view

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class ToggleCandidateAction(
    private val selectedCandidateUserIds: MutableState<Set<String>>,
    private val availableAdminSlots: State<Int>,
) : (String) -> Unit {
    override fun invoke(userId: String) {
        // Deselects a chosen id; selects a new one only while admin slots remain.
        selectedCandidateUserIds.value = selectedCandidateUserIds.value.let {
            if (userId in it) {
                it - userId
            } else if (it.size < availableAdminSlots.value) {
                it + userId
            } else {
                it
            }
        }
    }
}
