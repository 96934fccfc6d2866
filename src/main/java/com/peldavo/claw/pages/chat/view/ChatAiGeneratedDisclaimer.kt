/*
 * Shows the localized AI-generated disclaimer as a single line of small, secondary-colored text
 * that is cut off with an ellipsis when it does not fit.
 */
package com.peldavo.claw.pages.chat.view

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

import com.peldavo.claw.R
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import com.peldavo.claw.common.ui.theme.dpText

/**
 * AI 生成声明。
 */
@Composable
fun ChatAiGeneratedDisclaimer(
    modifier: Modifier = Modifier,
) {
    // Font padding is turned off so the 10.dpText glyphs sit inside the 14.dpText line height. One
    // line with an ellipsis keeps longer translations from wrapping.
    Text(
        text = stringResource(R.string.pages_chat_ai_generated_disclaimer),
        modifier = modifier,
        color = UniClawDesignSpec.Colors.textSecondary,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        style = TextStyle(
            fontSize = 10.dpText,
            fontWeight = FontWeight.W400,
            lineHeight = 14.dpText,
            platformStyle = PlatformTextStyle(includeFontPadding = false)
        ),
    )
}
