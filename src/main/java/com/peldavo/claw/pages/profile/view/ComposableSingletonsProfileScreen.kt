/*
 * Holds a composable lambda that draws the profile screen's QR icon from a vector drawable,
 * labelled with the QR title string for accessibility.
 */
package com.peldavo.claw.pages.profile.view

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.peldavo.claw.R

/**
 * Color.Unspecified means no tint is applied, so the drawable keeps its own colours; the icon is
 * fixed at 44 dp.
 */
internal val lambda1: @Composable () -> Unit = {
    val painter = painterResource(R.drawable.uniclaw_profile_top_qr_icon_vector)
    val s = stringResource(R.string.pages_profile_qr_title)
    Icon(painter = painter, contentDescription = s, modifier = Modifier.size(44.dp), tint = Color.Unspecified)
}
