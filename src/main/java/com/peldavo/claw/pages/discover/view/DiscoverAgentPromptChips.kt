/*
 * Renders each prompt string as a pill-shaped, tappable chip inside a flow row, and tapping a chip
 * passes that chip's text to onStart.
 */
package com.peldavo.claw.pages.discover.view

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.peldavo.claw.common.ui.theme.dpText
import com.peldavo.claw.common.ui.theme.uniclawClickable

@Suppress("FunctionName")
internal class DiscoverAgentPromptChips(
    private val prompts: List<String>,
    private val onStart: (String?) -> Unit,
) {
    @Composable
    fun FlowRowScope.Content() {
        // Chips appear in list order. An empty list renders nothing, and duplicate prompts give
        // separate chips that pass the same text.
        prompts.forEach { prompt ->
            Surface(
                modifier = Modifier.uniclawClickable(
                    shape = RoundedCornerShape(999.dp),
                    onClick = { onStart(prompt) },
                ),
                shape = RoundedCornerShape(999.dp),
                color = Color(0xFFF5F7FA),
            ) {
                // The text is kept to one ellipsized line so a long prompt cannot make a chip
                // taller. Font padding is off and line height equals font size, so the 6 dp
                // vertical padding sets the visible spacing.
                Text(
                    text = prompt,
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                    style = TextStyle(
                        fontSize = 11.dpText,
                        fontWeight = FontWeight.W400,
                        lineHeight = 11.dpText,
                        platformStyle = PlatformTextStyle(includeFontPadding = false),
                    ),
                    color = Color(0xFF4B5563),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
