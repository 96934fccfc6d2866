/*
 * Fixed dp sizes for laying out a grid of equal-width items inside a padded card, plus heights for
 * a collapse button and a reserved screen area.
 */
package com.peldavo.claw.pages.compliance.view

import androidx.compose.ui.unit.dp

object GroupMemberGridStyle {
    val AvatarSize = 48.dp
    val ItemWidth = 48.dp
    val ItemHeight = 72.dp
    val HorizontalGap = 15.dp
    val VerticalGap = 15.dp
    val CardHorizontalPadding = 16.dp
    val CardVerticalPadding = 16.dp
    val CollapseButtonHeight = 52.dp
    val ExpandedScreenReservedHeight = 150.dp
}
