/*
 * Keeps a single stored composable that renders the localized share-my-agent label as white,
 * medium-weight text for a top action in the discover screen.
 */
package com.peldavo.claw.pages.discover.view

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.peldavo.claw.R
import com.peldavo.claw.common.ui.theme.dpText

internal object ComposableSingletonsDiscoverScreenKt16 {
    /**
     * Font size comes from DiscoverTopActionTextSize, so changing that value resizes this label;
     * line height 22 via dpText with font padding off and 12 by 8 dp padding fix its box.
     */
    public val lambda6: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.pages_discover_share_my_agent),
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            color = Color.White,
            style = TextStyle(
                fontSize = DiscoverTopActionTextSize,
                fontWeight = FontWeight.W500,
                lineHeight = 22.dpText,
                platformStyle = PlatformTextStyle(false),
            ),
        )
    }
}
