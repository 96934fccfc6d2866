/*
 * Renders an "unavailable" tag from a string resource, using the shared DiscoverTagTextColor, the
 * theme's labelSmall style and 8 by 4 dp padding.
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
internal fun DiscoverUnavailableTagLabel() {
    // Horizontal padding here is 8 dp, while the Agent and official tags use 6 dp.
    Text(
        text = stringResource(R.string.pages_discover_unavailable),
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        color = DiscoverTagTextColor,
        style = MaterialTheme.typography.labelSmall,
    )
}
