/*
 * Keeps a single stored composable that draws the localized enter-group-chat label as centered,
 * full-width text, reused instead of rebuilt each composition.
 */
package com.peldavo.claw.pages.discover.view

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.peldavo.claw.R

internal object ComposableSingletonsDiscoverScreenKt11 {
    /**
     * The color is a fixed Color.White rather than a design token, so it does not follow theme
     * changes; layout matches the OK label with 10 dp vertical padding.
     */
    public val lambda19: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.pages_discover_enter_group_chat),
            modifier = Modifier.fillMaxWidth(1.0f).padding(horizontal = 0.dp, vertical = 10.dp),
            color = Color.White,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}
