package com.peldavo.claw.common.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.peldavo.claw.R
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import com.peldavo.claw.common.ui.theme.UniClawPageStyle
import com.peldavo.claw.common.ui.theme.uniclawClickable
import kotlin.text.isBlank

/**
 * Draws a single-line search field as a rounded card with a search icon, a text field filling the
 * remaining width and a clear button. The caller owns the text: each keystroke goes to
 * onValueChange, and the field shows only what comes back as value.
 */
@Composable
fun UniClawSearchInput(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    height: Dp = 48.dp,
    focusRequester: FocusRequester? = null,
    onSearch: (() -> Unit)? = null,
    onClear: (() -> Unit)? = null,
    textStyle: TextStyle = UniClawDesignSpec.Type.input,
    placeholderStyle: TextStyle = UniClawDesignSpec.Type.inputPlaceholder,
    placeholderColor: Color = UniClawDesignSpec.Colors.textPlaceholder
) {
    // The background and the border share one shape, so the fill and the hairline outline follow
    // the same corners.
    val shape = RoundedCornerShape(UniClawDesignSpec.Radius.button)
    // The caller's modifier comes first, then fillMaxWidth and the fixed height, so the row always
    // spans the available width. Padding is applied after background and border, so it insets the
    // content without shrinking the card.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .background(UniClawPageStyle.cardBackground, shape)
            .border(
                width = UniClawPageStyle.hairlineThickness,
                color = UniClawPageStyle.cardStroke,
                shape = shape
            )
            .padding(start = 18.dp, end = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The 20.dp icon is not clickable, so a search starts only through the keyboard action.
        Image(
            painter = painterResource(R.drawable.uniclaw_chat_top_search_vector),
            contentDescription = stringResource(R.string.common_action_search),
            modifier = Modifier.size(20.dp)
        )
        // weight(1f) gives the field all width left after the icon and the optional clear button.
        // The focus requester is attached only when one is given; otherwise the plain Modifier
        // leaves the chain unchanged. Any color in textStyle is replaced by textPrimary. The
        // keyboard shows a Search action, which calls onSearch if it is set and otherwise does
        // nothing.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .weight(1f)
                .padding(start = 8.dp)
                .then(if (focusRequester == null) Modifier else Modifier.focusRequester(focusRequester)),
            enabled = enabled,
            singleLine = true,
            textStyle = textStyle.copy(color = UniClawDesignSpec.Colors.textPrimary),
            cursorBrush = SolidColor(UniClawDesignSpec.Colors.textPrimary),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { onSearch?.invoke() }),
            decorationBox = { inner ->
                if (value.isBlank()) {
                    // The placeholder is drawn beneath the inner field whenever the value is
                    // blank, so text made only of spaces still shows it behind the cursor.
                    Text(
                        text = placeholder,
                        color = placeholderColor,
                        style = placeholderStyle
                    )
                }
                inner()
            }
        )
        // The same blank test as the placeholder decides this: for "   " the placeholder shows and
        // the clear button stays hidden, and for "a" the button appears.
        if (value.isNotBlank()) {
            // A 24.dp corner on a 24.dp box is clamped to half its size, so both the drawn
            // background and the click area are circles.
            val clearShape = RoundedCornerShape(24.dp)
            Box(
                modifier = Modifier
                    .size(24.dp)
                    .background(UniClawPageStyle.pageBackground, RoundedCornerShape(24.dp))
                    .uniclawClickable(
                        enabled = enabled,
                        shape = clearShape,
                        // Falls back to clearing the text when no onClear handler is given
                        onClick = { onClear?.invoke() ?: onValueChange("") }
                    ),
                contentAlignment = Alignment.Center
            ) {
                // The 15.dp glyph is centred inside the 24.dp circle, leaving a 4.5.dp margin on
                // each side.
                Image(
                    painter = painterResource(R.drawable.src_pages_chatsearch_assets_icon_clear_design),
                    contentDescription = stringResource(R.string.common_action_clear),
                    modifier = Modifier.size(15.dp)
                )
            }
        }
    }
}
