/*
 * Hides the start date picker by clearing the shared flag it was built with.
 */
package com.peldavo.claw.pages.recharge.view

import androidx.compose.runtime.MutableState

internal class DismissStartDatePickerAction(private val showStartDatePicker: MutableState<Boolean>) :
  () -> Unit {
  override fun invoke() {
    showStartDatePicker.value = false
  }
}
