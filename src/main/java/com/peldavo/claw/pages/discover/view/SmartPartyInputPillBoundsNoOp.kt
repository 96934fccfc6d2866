/*
 * Default input bounds listener; each Rect passed in is ignored.
 */
package com.peldavo.claw.pages.discover.view

import androidx.compose.ui.geometry.Rect

/**
 * 输入框默认的空位置回调。
 */
private object SmartPartyInputPillBoundsNoOp : (Rect) -> Unit {
    override fun invoke(rect: Rect) = Unit
}
