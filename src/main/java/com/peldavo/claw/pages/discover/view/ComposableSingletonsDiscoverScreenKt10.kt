/*
 * Keeps a single stored composable that draws the localized OK label as centered, full-width text
 * in the primary token color, ready to pass as a button or dialog content slot.
 */
package com.peldavo.claw.pages.discover.view

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.peldavo.claw.R
import com.peldavo.claw.common.ui.theme.ClawDesignTokens

internal object ComposableSingletonsDiscoverScreenKt10 {
    /**
     * Full width together with TextAlign.Center centers the label across the whole slot; the 10 dp
     * vertical padding sets the height while horizontal padding stays zero.
     */
    public val lambda18: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.common_action_ok),
            modifier = Modifier.fillMaxWidth(1.0f).padding(horizontal = 0.dp, vertical = 10.dp),
            color = ClawDesignTokens.textPrimary,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}
