/*
 * Holds a button caption and its colour, and draws them as one centred, padded text label when
 * Label is called inside a composition.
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.peldavo.claw.common.ui.theme.getDpText

internal class AgentButtonLabel(
    private val buttonText: String,
    private val buttonTextColor: Color,
) {
    @Composable
    fun Label() {
        // Line height equals the 12 font size and font padding is turned off. The text box
        // therefore hugs the glyphs, and the 12 dp horizontal and 6 dp vertical padding alone set
        // how much space surrounds the caption.
        Text(
            modifier = Modifier
                .padding(horizontal = 12.dp, vertical = 6.dp),
            text = buttonText,
            color = buttonTextColor,
            textAlign = TextAlign.Center,
            style = TextStyle(
                fontSize = getDpText(12),
                fontWeight = FontWeight.W400,
                lineHeight = getDpText(12),
                platformStyle = PlatformTextStyle(includeFontPadding = false),
            )
        )
    }
}
