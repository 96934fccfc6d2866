/*
 * Immutable label resource, enabled flag and colors for one row action.
 */
package com.peldavo.claw.pages.friendadd.view

import androidx.compose.ui.graphics.Color

internal data class RowActionConfig(
    val labelRes: Int,
    val enabled: Boolean,
    val backgroundColor: Color,
    val textColor: Color,
)
