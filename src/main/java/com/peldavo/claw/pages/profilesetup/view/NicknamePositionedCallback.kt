/*
 * Reports the nickname field's layout coordinates to the IME-aware scroll controller under the
 * NICKNAME key.
 */
package com.peldavo.claw.pages.profilesetup.view

import androidx.compose.ui.layout.LayoutCoordinates
import com.peldavo.claw.common.ui.ImeAwareScrollController

// 把昵称输入框的布局坐标交给 IME 控制器。
internal class NicknamePositionedCallback(
    private val imeAwareScroll: ImeAwareScrollController
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) {
        // This key matches the one FocusChangedCallback reports focus under.
        imeAwareScroll.onFieldPositioned(ProfileSetupFocusedField.NICKNAME, coordinates)
    }
}
