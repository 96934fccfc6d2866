/*
 * Forwards the scroll container's layout coordinates to the IME-aware scroll controller, alongside
 * the field callbacks that report each field's position.
 */
package com.peldavo.claw.pages.profilesetup.view

import androidx.compose.ui.layout.LayoutCoordinates
import com.peldavo.claw.common.ui.ImeAwareScrollController

// 把滚动容器的布局结果原样交给 IME 控制器。
internal class ContainerPositionedCallback(
    private val imeAwareScroll: ImeAwareScrollController
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) {
        imeAwareScroll.onContainerPositioned(coordinates)
    }
}
