/*
 * Shared colors, corner shapes and two small composables that give report pages a common look.
 * ReportPageTopBar forwards to GroupStylePageTopBar with the page background, primary text and
 * divider colors fixed. ReportSelectionCheck wraps UniClawSelectionCheck at a set size.
 */
package com.peldavo.claw.pages.compliance.view

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.common.ui.GroupStylePageTopBar
import com.peldavo.claw.common.ui.UniClawSelectionCheck

val ReportPageBackground = Color(0xFFF8F8F8)

val ReportTextPrimary = Color(0xFF191919)

val ReportTextSecondary = Color(0xFF6A6A6A)

val ReportTextPlaceholder = Color(0xFFC0C0C8)

val ReportDivider = Color(0xFFE8E8EC)

val ReportCardDivider = Color(0xFFF1F1F3)

val ReportArrowColor = Color(0xFFA3A3A9)

val ReportCardShape = RoundedCornerShape(16.dp)

val ReportRowShape = RoundedCornerShape(12.dp)

@Composable
fun ReportPageTopBar(
    title: String? = null,
    modifier: Modifier = Modifier,
    showBottomDivider: Boolean = true,
    onBackClick: () -> Unit = { RouterManager.back() }
) {
    // A null title becomes an empty string, and unless the caller supplies onBackClick, the back
    // action calls RouterManager.back().
    GroupStylePageTopBar(
        title = title.orEmpty(),
        modifier = modifier,
        onBackClick = onBackClick,
        backgroundColor = ReportPageBackground,
        contentColor = ReportTextPrimary,
        showBottomDivider = showBottomDivider,
        dividerColor = ReportDivider
    )
}

@Composable
fun ReportSelectionCheck(
    checked: Boolean,
    modifier: Modifier = Modifier
) {
    // checked is passed on as selected, and the size is fixed at 24 dp, so callers cannot change
    // it.
    UniClawSelectionCheck(
        selected = checked,
        modifier = modifier,
        size = 24.dp
    )
}
