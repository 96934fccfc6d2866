/*
 * Connects a scroll controller to the keyboard inset. The gap is turned into pixels, and the
 * controller's alignment is rerun whenever the focused key, its change counter, the inset or the
 * gap changes. One controller is remembered per ScrollState, so recorded bounds survive
 * recomposition.
 */
package com.peldavo.claw.common.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun rememberImeAwareScrollController(scrollState: ScrollState): ImeAwareScrollController =
    remember(scrollState) { ImeAwareScrollController(scrollState) }

@Composable
fun ImeAwareScrollBinding(
    controller: ImeAwareScrollController,
    gapWithKeyboard: Dp = 12.dp,
) {
    val density = LocalDensity.current
    val imeBottom = WindowInsets.ime.getBottom(density)
    val imeBottomPx = imeBottom.toFloat()
    val gapPx = with(density) { gapWithKeyboard.toPx() }

    // These getters read Compose state, so focus or layout updates recompose this binding. The
    // changed keys then cancel any running alignment and start a new one.
    LaunchedEffect(
        controller.getFocusedKeyForEffect(),
        controller.getVersionForEffect(),
        imeBottomPx,
        gapPx,
    ) {
        controller.alignFocusedField(
            imeBottomPx = imeBottomPx,
            gapPx = gapPx,
        )
    }
}
