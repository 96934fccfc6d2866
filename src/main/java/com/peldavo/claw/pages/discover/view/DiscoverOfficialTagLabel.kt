/*
 * Renders a compact tag with hardcoded text, fixed padding and colour, and an explicit TextStyle
 * in place of a theme typography style.
 */
package com.peldavo.claw.pages.discover.view

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.peldavo.claw.common.ui.theme.dpText

@Composable
internal fun DiscoverOfficialTagLabel() {
    // A line height equal to the 10-unit font size, with includeFontPadding off, keeps the text
    // box close to the glyph height, so the 4 dp vertical padding is almost the only extra space.
    Text(
        text = "官方",
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 4.dp),
        color = Color(0xFF2563EB),
        style = TextStyle(
            fontSize = 10.dpText,
            fontWeight = FontWeight.W600,
            lineHeight = 10.dpText,
            platformStyle = PlatformTextStyle(includeFontPadding = false),
        ),
    )
}
