/*
 * Render block carrying a stretch of markdown source as a raw string.
 */
package com.peldavo.claw.pages.chat.view

internal data class MarkdownTextBlock(
    val markdown: String,
) : MarkdownRenderBlock()
