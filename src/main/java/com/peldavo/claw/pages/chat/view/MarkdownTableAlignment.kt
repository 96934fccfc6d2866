/*
 * Horizontal alignment of a table cell's text: start, center or end.
 */
package com.peldavo.claw.pages.chat.view

internal enum class MarkdownTableAlignment {
    Start,
    Center,
    End,
}
