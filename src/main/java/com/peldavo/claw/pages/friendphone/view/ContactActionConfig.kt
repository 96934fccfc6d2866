/*
 * Bundles a string resource label, an enabled flag and background and text colors for one contact
 * action.
 */
package com.peldavo.claw.pages.friendphone.view

import androidx.annotation.StringRes
import androidx.compose.ui.graphics.Color

internal data class ContactActionConfig(
    @StringRes val labelRes: Int,
    val enabled: Boolean,
    val backgroundColor: Color,
    val textColor: Color,
)
