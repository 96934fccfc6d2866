/*
 * Dismisses the add picker and resets all of its state in one call: it hides the picker, empties
 * the search keyword and clears every selected candidate id, so the next opening starts fresh.
 */
package com.peldavo.claw.pages.groupmanage.view

import androidx.compose.runtime.MutableState

import kotlin.collections.emptySet

internal class ClosePickerAction(
    private val showAddPicker: MutableState<Boolean>,
    private val pickerKeyword: MutableState<String>,
    private val selectedCandidateUserIds: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        showAddPicker.value = false
        pickerKeyword.value = ""
        selectedCandidateUserIds.value = emptySet()
    }
}
