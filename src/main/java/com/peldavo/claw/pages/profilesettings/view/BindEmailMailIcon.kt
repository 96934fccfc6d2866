/*
 * Draws the mail line drawable as a 24 dp icon with 10 dp of space after it, for use inside a Row.
 */
package com.peldavo.claw.pages.profilesettings.view

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.peldavo.claw.R

@Composable
internal fun RowScope.UniClawMailIcon() {
    // A null content description leaves the icon out of accessibility announcements, and
    // Color.Unspecified applies no tint, so the drawable keeps its own colours.
    Icon(
        painter = painterResource(id = R.drawable.uniclaw_mail_line_icon),
        contentDescription = null,
        modifier = Modifier.padding(end = 10.dp).size(24.dp),
        tint = Color.Unspecified,
    )
}
