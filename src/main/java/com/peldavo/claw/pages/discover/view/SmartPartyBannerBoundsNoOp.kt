/*
 * Default bounds listener that ignores every Rect it receives.
 */
package com.peldavo.claw.pages.discover.view

import androidx.compose.ui.geometry.Rect

/**
 * Banner 默认的空位置回调。
 */
private object SmartPartyBannerBoundsNoOp : (Rect) -> Unit {
    override fun invoke(rect: Rect) = Unit
}
