/*
 * Returns a focus callback that copies the field's current focus into isFocused on each event.
 */
package com.peldavo.claw.pages.profilesettings.view

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal fun VerifyCodeFocusChange(isFocused: MutableState<Boolean>) = {
    it: FocusState ->
    isFocused.value = it.isFocused
}
