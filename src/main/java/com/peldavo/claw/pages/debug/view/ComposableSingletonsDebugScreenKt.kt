/*
 * Holds one shared composable lambda that draws the route-preview debug card: a title, a muted
 * description and an outlined button that opens the route-preview page. The lambda captures
 * nothing from a caller, so it is created once and reused by every composition that shows the
 * card.
 */
package com.peldavo.claw.pages.debug.view

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.peldavo.claw.R
import com.peldavo.claw.common.router.RouterManager

internal object ComposableSingletonsDebugScreenKt {
    /**
     * The route-preview card. It reads no state, so one instance serves every composition.
     */
    val lambda2: @Composable ColumnScope.() -> Unit = {
        Column(modifier = Modifier.padding(14.dp)) {
            Text(
                text = stringResource(R.string.pages_debug_route_preview_title),
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                text = stringResource(R.string.pages_debug_route_preview_desc),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(top = 4.dp),
            )
            // The click goes straight to RouterManager with a fixed route string; no debug state
            // or view model is read or changed on the way.
            OutlinedButton(
                onClick = { RouterManager.navigate("pages/debug/route-preview") },
                modifier = Modifier.padding(top = 12.dp),
            ) {
                Text(text = stringResource(R.string.pages_debug_route_preview_open))
            }
        }
    }
}
