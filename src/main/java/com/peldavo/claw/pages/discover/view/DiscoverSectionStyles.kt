/*
 * Holds the colours, sizes and text style builder that the Discover views share, plus two list
 * helpers: a section heading and a centred empty-section hint.
 */
package com.peldavo.claw.pages.discover.view

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import com.peldavo.claw.common.ui.theme.dpText

// Colours and sizes shared by the Discover cards and lists.
internal val TextPrimary: Color = UniClawDesignSpec.Colors.textPrimary
internal val TextSecondaryColor: Color = UniClawDesignSpec.Colors.textSecondary
internal val DiscoverTagTextColor: Color = Color(0xFF2F7D16)
internal val DiscoverTagBackgroundColor: Color = Color(0xFFEAF7E4)
internal val DiscoverTopActionTextSize: TextUnit = 14.dpText

/**
 * Both ints become text units through dpText; with font padding off, the line height alone sets
 * the text's height. For example, (13, 20) gives 13 size on 20 line height at weight W400.
 */
internal fun discoverTextStyle(size: Int, lineHeight: Int, weight: FontWeight = FontWeight.W400) = TextStyle(
    fontSize = size.dpText,
    fontWeight = weight,
    lineHeight = lineHeight.dpText,
    platformStyle = PlatformTextStyle(includeFontPadding = false),
)

/** A section heading of the Discover list. */
@Composable
internal fun SectionTitle(text: String) {
    // Matches discoverTextStyle(18, 26, FontWeight.W600), written out in full; the top and bottom
    // padding space it from the previous section.
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth().padding(top = 16.dp, bottom = 8.dp),
        color = TextPrimary,
        style = TextStyle(
            fontSize = 18.dpText,
            fontWeight = FontWeight.W600,
            lineHeight = 26.dpText,
            platformStyle = PlatformTextStyle(includeFontPadding = false),
        ),
    )
}

/** The centred hint shown in place of an empty section. */
@Composable
internal fun EmptySectionTip(text: String) {
    // The 24dp vertical padding keeps an empty section roughly as tall as a short row of content.
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
        color = TextSecondaryColor,
        textAlign = TextAlign.Center,
        style = TextStyle(
            fontSize = 14.dpText,
            lineHeight = 22.dpText,
            platformStyle = PlatformTextStyle(includeFontPadding = false),
        ),
    )
}
