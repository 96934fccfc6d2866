/*
 * Shows a green status label whose wording depends on using. One fixed label shows while using is
 * true and another otherwise.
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

@Suppress("FunctionName")
internal class DiscoverAgentStatusLabel(
    private val using: Boolean,
) {
    @Composable
    fun Content() {
        // Font padding is off and line height equals font size, so the 9 dp vertical padding sets
        // the space above and below the glyphs.
        Text(
            text = if (using) "进入中" else "开始对话",
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 9.dp),
            style = TextStyle(
                fontSize = 12.dpText,
                fontWeight = FontWeight.W600,
                lineHeight = 12.dpText,
                platformStyle = PlatformTextStyle(includeFontPadding = false),
            ),
            color = Color(0xFF46C11B),
        )
    }
}
