/*
 * Handles an end date chosen in the picker: hides the picker, then asks the view model to update
 * the range, keeping the current start and using the picked end date.
 */
package com.peldavo.claw.pages.recharge.view

import androidx.compose.runtime.MutableState
import com.peldavo.claw.pages.recharge.viewmodel.RechargeViewModel

internal class EndDatePickedAction(
    private val viewModel: RechargeViewModel,
    private val showEndDatePickerDelegate: MutableState<Boolean>
) : (Long) -> Unit {
    override fun invoke(utcMillis: Long) {
        showEndDatePickerDelegate.value = false
        viewModel.updateDateRange(viewModel.rangeStartDate, utcMillis.toLocalDate())
    }
}
