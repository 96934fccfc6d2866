/*
 * Table holding header cells, body rows of cells, and a stored column count.
 */
package com.peldavo.claw.pages.chat.view

internal data class MarkdownTable(
    val headers: List<MarkdownTableCell>,
    val rows: List<List<MarkdownTableCell>>,
    val columnCount: Int,
)
