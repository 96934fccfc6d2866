/*
 * Draws a one-line text field inside a rounded, tinted row with a thin border, an optional leading
 * icon and a placeholder. The caller holds the text and gets each edit through onValueChange, so
 * the screen only changes once the caller passes the new value back in. Focus changes of the inner
 * field go to the optional callback. Keyboard options and the visual transformation are passed
 * straight to the field.
 */
package com.peldavo.claw.common.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.peldavo.claw.common.ui.theme.ClawDesignTokens
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import com.peldavo.claw.common.ui.theme.UniClawPageStyle

/**
 * Stateless single-line form field on the glass surface: the caller owns value. The placeholder
 * shows while value is empty.
 */
@Composable
fun UniClawGlassInputField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    leadingIcon: (@Composable () -> Unit)? = null,
    onTextFieldFocusChanged: ((Boolean) -> Unit)? = null,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
) {
    // One shape drives both the background and the border, so the hairline follows the same
    // rounded corners as the fill.
    val shape = RoundedCornerShape(UniClawDesignSpec.Radius.input)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(UniClawDesignSpec.Size.inputHeight)
            .background(ClawDesignTokens.glassStrong, shape)
            .border(UniClawPageStyle.hairlineThickness, ClawDesignTokens.glass, shape)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spacer is only added with an icon, so without one the text starts right at the row's
        // 16dp padding.
        leadingIcon?.let {
            it()
            Spacer(Modifier.width(8.dp))
        }
        // weight(1f) gives the field whatever width is left after the icon, which keeps it from
        // pushing past the row's end.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .weight(1f)
                .onFocusChanged { onTextFieldFocusChanged?.invoke(it.isFocused) },
            singleLine = true,
            textStyle = UniClawDesignSpec.Type.input,
            cursorBrush = SolidColor(UniClawDesignSpec.Colors.textPrimary),
            keyboardOptions = keyboardOptions,
            visualTransformation = visualTransformation,
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // This checks the raw value, not the transformed text, so a masked field shows
                    // its placeholder only when nothing at all is typed.
                    if (value.isEmpty()) {
                        Text(text = placeholder, style = UniClawDesignSpec.Type.inputPlaceholder, maxLines = 1)
                    }
                    // The Box draws the placeholder before the field, so the cursor and typed text
                    // sit on top of it at the same start alignment.
                    inner()
                }
            },
        )
    }
}
