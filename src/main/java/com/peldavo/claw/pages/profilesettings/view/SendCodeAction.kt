/*
 * Returns a no-argument callback that calls sendCode on the view model each time it fires.
 */
package com.peldavo.claw.pages.profilesettings.view

import com.peldavo.claw.pages.profilesettings.viewmodel.BindPhoneViewModel

internal fun SendCodeAction(viewModel: BindPhoneViewModel) = {
    viewModel.sendCode()
}
