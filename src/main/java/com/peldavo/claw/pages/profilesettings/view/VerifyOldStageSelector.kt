/*
 * Returns a no-argument callback that calls toStageWithSendCode with the view model, the shared
 * stage state and PhoneFlowStage.VERIFY_OLD.
 */
package com.peldavo.claw.pages.profilesettings.view

import androidx.compose.runtime.MutableState
import com.peldavo.claw.pages.profilesettings.viewmodel.BindPhoneViewModel

internal fun VerifyOldStageSelector(
    viewModel: BindPhoneViewModel,
    stage: MutableState<PhoneFlowStage>,
) = {
    toStageWithSendCode(viewModel, stage, PhoneFlowStage.VERIFY_OLD)
}
