/*
 * Closes the start date picker and applies the picked day as the new start of the range.
 */
package com.peldavo.claw.pages.recharge.view

import androidx.compose.runtime.MutableState
import com.peldavo.claw.pages.recharge.viewmodel.RechargeViewModel

internal class StartDatePickerSelectedAction(
  private val viewModel: RechargeViewModel,
  private val showStartDatePicker: MutableState<Boolean>,
) : (Long) -> Unit {
  override fun invoke(epochMillis: Long) {
    showStartDatePicker.value = false
    val date = epochMillis.toLocalDate()
    // The end date is passed through unchanged, so only the start of the range moves.
    viewModel.updateDateRange(date, viewModel.rangeEndDate)
  }
}
