/*
 * Phone field handler that drops non-digits and passes at most the first 11 digits to updatePhone.
 */
package com.peldavo.claw.pages.profilesettings.view

import com.peldavo.claw.pages.profilesettings.viewmodel.BindPhoneViewModel

internal fun PhoneInputChange(viewModel: BindPhoneViewModel) = { value: String ->
    viewModel.updatePhone(value.filter { c -> c.isDigit() }.take(11))
}
