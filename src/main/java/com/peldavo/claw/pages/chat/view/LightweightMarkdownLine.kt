/*
 * Holds one line of text with its display style: font size, line height, weight, and code or quote
 * flags.
 */
package com.peldavo.claw.pages.chat.view

import androidx.compose.ui.text.font.FontWeight

internal data class LightweightMarkdownLine(
    val text: String,
    val fontSize: Int = 14,
    val lineHeight: Int = 22,
    val fontWeight: FontWeight = FontWeight.Normal,
    val isCode: Boolean = false,
    val isQuote: Boolean = false,
)
