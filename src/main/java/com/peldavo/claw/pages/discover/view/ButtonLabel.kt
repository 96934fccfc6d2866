/*
 * Draws a button's label text across the full available width, centered, in the theme's labelLarge
 * style and a color chosen by the caller.
 */
package com.peldavo.claw.pages.discover.view

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

internal class ButtonLabel(
    private val buttonText: String,
    private val buttonTextColor: Color,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Only vertical padding is applied, 11 dp above and 11 dp below, which adds 22 dp to the
        // text height. Horizontal padding is zero, so fillMaxWidth with center alignment keeps the
        // text centered in the whole width.
        Text(
            text = buttonText,
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = 0.dp,
                    vertical = 11.dp,
                ),
            color = buttonTextColor,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}
