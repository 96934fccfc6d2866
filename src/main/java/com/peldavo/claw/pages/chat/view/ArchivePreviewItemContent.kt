/*
 * Renders one row of an archive preview list as a lazy-list item callback, looking up the string
 * at the given index and showing it as a full-width numbered line of text.
 */
package com.peldavo.claw.pages.chat.view

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.peldavo.claw.common.ui.theme.dpText

internal class ArchivePreviewItemContent(
    private val items: List<String>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index comes straight from the lazy list, so it must lie within items or this lookup
        // throws.
        val entry = items[index]

        // Numbering is one-based, so index 0 holding "a.txt" is shown as "1. a.txt".
        Text(
            text = "${index + 1}. $entry",
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            color = Color(0xFF191919),
            style = TextStyle(
                fontSize = 13.dpText,
                fontWeight = FontWeight.W400,
            ),
        )
    }
}
