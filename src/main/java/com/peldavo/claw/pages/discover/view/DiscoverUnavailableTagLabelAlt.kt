/*
 * Renders the same unavailable tag as DiscoverUnavailableTagLabel, with identical text, colour,
 * style and padding, under a separate function name.
 */
package com.peldavo.claw.pages.discover.view

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.peldavo.claw.R

@Composable
internal fun DiscoverUnavailableTagLabelAlt() {
    // The two functions share no code, so a change to one tag's look must be repeated in the other
    // to keep them matching.
    Text(
        text = stringResource(R.string.pages_discover_unavailable),
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        color = DiscoverTagTextColor,
        style = MaterialTheme.typography.labelSmall,
    )
}
