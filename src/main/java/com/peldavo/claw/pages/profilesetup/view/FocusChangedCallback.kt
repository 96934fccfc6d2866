/*
 * Reports nickname field focus changes to the IME-aware scroll controller.
 */
package com.peldavo.claw.pages.profilesetup.view

import com.peldavo.claw.common.ui.ImeAwareScrollController

// 昵称输入框的焦点状态同时回灌给昵称和继续按钮两个停靠目标。
internal class FocusChangedCallback(
    private val imeAwareScroll: ImeAwareScrollController
) : (Boolean) -> Unit {
    override fun invoke(focused: Boolean) {
        // Both keys get the same value, so the continue button's focus state follows the nickname
        // field's.
        imeAwareScroll.onFieldFocusChanged(ProfileSetupFocusedField.NICKNAME, focused)
        imeAwareScroll.onFieldFocusChanged(ProfileSetupFocusedField.CONTINUE_BUTTON, focused)
    }
}
