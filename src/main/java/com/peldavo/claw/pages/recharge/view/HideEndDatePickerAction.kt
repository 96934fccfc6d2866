/*
 * Closes the end date picker by clearing its shared visibility flag, leaving the date range
 * unchanged.
 */
package com.peldavo.claw.pages.recharge.view

import androidx.compose.runtime.MutableState

internal class HideEndDatePickerAction(
    private val showEndDatePickerDelegate: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showEndDatePickerDelegate.value = false
    }
}
