/*
 * Renders a given date-range string as one grey line of text, 14 dpText in size with a 22 dpText
 * line height, ending in an ellipsis when it is too wide. As a composable function object, it can
 * be passed wherever a composable content lambda is expected.
 */
package com.peldavo.claw.pages.settings.view

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.peldavo.claw.common.ui.theme.dpText

class InviteDateRangeText(
    private val dateRangeText: String
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = dateRangeText,
            color = Color(0xFF8A8A8A),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = TextStyle(
                fontSize = 14.dpText,
                fontWeight = FontWeight.W400,
                lineHeight = 22.dpText,
                platformStyle = PlatformTextStyle(includeFontPadding = false)
            )
        )
    }
}
