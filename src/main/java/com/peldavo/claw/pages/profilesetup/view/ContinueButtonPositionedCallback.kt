/*
 * Reports the continue button's layout coordinates to the IME-aware scroll controller.
 */
package com.peldavo.claw.pages.profilesetup.view

import androidx.compose.ui.layout.LayoutCoordinates
import com.peldavo.claw.common.ui.ImeAwareScrollController

// 把继续按钮的布局坐标交给 IME 控制器。
internal class ContinueButtonPositionedCallback(
    private val imeAwareScroll: ImeAwareScrollController
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) {
        // Keyed by CONTINUE_BUTTON, the same key FocusChangedCallback uses, so position and focus
        // refer to one target.
        imeAwareScroll.onFieldPositioned(ProfileSetupFocusedField.CONTINUE_BUTTON, coordinates)
    }
}
