/*
 * Draws the network-capture switch card and defines DebugSwitchCard, the row layout both debug
 * switch cards share. DebugCardContent2 reads allowUnsafeSsl from the DebugState it was built with
 * and sends toggles to the view model; because that state is a fixed constructor value, a toggle
 * shows only once a new instance with the updated state is composed.
 */
package com.peldavo.claw.pages.debug.view

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.Column
import com.peldavo.claw.R
import com.peldavo.claw.pages.debug.model.DebugState
import com.peldavo.claw.pages.debug.viewmodel.DebugViewModel

/**
 * The network-capture card: trusting any certificate, so a capture proxy can read the traffic.
 */
class DebugCardContent2(
    private val state: DebugState,
    private val model: DebugViewModel,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // The status text picks one of two resources from the same flag that drives the switch, so
        // the line and the switch position always agree.
        DebugSwitchCard(
            title = stringResource(R.string.pages_debug_network_capture_title),
            description = stringResource(R.string.pages_debug_network_capture_desc),
            checked = state.allowUnsafeSsl,
            onCheckedChange = model::onAllowUnsafeSslChanged,
            status = stringResource(
                if (state.allowUnsafeSsl) {
                    R.string.pages_debug_network_capture_enabled
                } else {
                    R.string.pages_debug_network_capture_disabled
                },
            ),
        )
    }
}

/**
 * Title, description and an optional status line, with the switch on the right.
 */
@Composable
internal fun DebugSwitchCard(
    title: String,
    description: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    status: String? = null,
) {
    Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the text column all width the switch leaves, so long descriptions wrap
        // instead of pushing the switch out of the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(text = title, style = MaterialTheme.typography.titleMedium)
            Text(
                text = description,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(top = 4.dp),
            )
            // With the default null status nothing is drawn, and the column ends after the
            // description.
            status?.let {
                Text(text = it, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 4.dp))
            }
        }
        // The switch only reports the requested value to onCheckedChange; its position changes
        // only when the caller passes a new checked value.
        Switch(checked = checked, onCheckedChange = onCheckedChange, modifier = Modifier.padding(start = 12.dp))
    }
}
