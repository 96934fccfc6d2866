/*
 * Keeps a single stored composable showing the localized team-detail loading message as
 * secondary-colored text, so the placeholder is built once and reused while details load.
 */
package com.peldavo.claw.pages.discover.view

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.peldavo.claw.R
import com.peldavo.claw.common.ui.theme.ClawDesignTokens
import com.peldavo.claw.common.ui.theme.dpText

internal object ComposableSingletonsDiscoverScreenKt15 {
    /**
     * Text is 14 with line height 22, both through dpText, and PlatformTextStyle(false) turns off
     * extra font padding so spacing comes from the line height and the 18 by 12 dp padding alone.
     */
    public val lambda5: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.pages_discover_team_detail_loading),
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 12.dp),
            color = ClawDesignTokens.textSecondary,
            style = TextStyle(
                fontSize = 14.dpText,
                fontWeight = FontWeight.W400,
                lineHeight = 22.dpText,
                platformStyle = PlatformTextStyle(false),
            ),
        )
    }
}
