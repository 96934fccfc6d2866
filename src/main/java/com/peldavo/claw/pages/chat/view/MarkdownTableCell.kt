/*
 * One table cell: its plain text and its horizontal alignment.
 */
package com.peldavo.claw.pages.chat.view

internal data class MarkdownTableCell(
    val text: String,
    val alignment: MarkdownTableAlignment,
)
