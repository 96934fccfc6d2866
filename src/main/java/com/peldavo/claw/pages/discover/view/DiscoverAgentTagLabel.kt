/*
 * Renders a small "Agent" tag as one Text with fixed padding, a fixed opaque ARGB colour and the
 * theme's labelSmall style.
 */
package com.peldavo.claw.pages.discover.view

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun DiscoverAgentTagLabel() {
    // The text is hardcoded rather than loaded from a string resource, so it stays the same in
    // every locale.
    Text(
        text = "Agent",
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        color = Color(0xFF6C5CE7),
        style = MaterialTheme.typography.labelSmall,
    )
}
