/*
 * Draws an agent's tags as rounded pill chips. Tags is an extension on FlowRowScope, so it can
 * only be called from inside a FlowRow content block. That FlowRow wraps the chips onto a new line
 * when the row runs out of width.
 */
package com.peldavo.claw.pages.discover.view

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.peldavo.claw.common.ui.theme.getDpText
import com.peldavo.claw.pages.discover.model.CommunityLobster

private class AgentTagsContent(
    private val agent: CommunityLobster,
) {
    @Composable
    fun FlowRowScope.Tags() {
        // Only the first three tags are drawn. take(3) returns fewer items without error when the
        // list is shorter, and an empty tag list draws nothing at all.
        agent.tags.take(3).forEach { tag ->
            Surface(
                shape = RoundedCornerShape(32.dp),
                color = DiscoverTagBackgroundColor,
            ) {
                // An 18 line height over the 12 font size, with font padding off, gives every chip
                // the same text height. The 3 dp vertical padding is added on top of that height.
                Text(
                    text = tag,
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp),
                    color = DiscoverTagTextColor,
                    style = TextStyle(
                        fontSize = getDpText(12),
                        fontWeight = FontWeight.W400,
                        lineHeight = getDpText(18),
                        platformStyle = PlatformTextStyle(includeFontPadding = false),
                    )
                )
            }
        }
    }
}
