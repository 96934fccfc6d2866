/*
 * Creates a new observable state holding an HtmlPreviewMode, starting in PAGE mode, with one
 * instance per call.
 */
package com.peldavo.claw.pages.chat.view

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object HtmlModeState : () -> MutableState<HtmlPreviewMode> {
    override fun invoke(): MutableState<HtmlPreviewMode> =
        mutableStateOf(HtmlPreviewMode.PAGE)
}
