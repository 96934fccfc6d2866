/*
 * Bundles a MarkdownTable with an integer nextIndex as one return value.
 */
package com.peldavo.claw.pages.chat.view

internal data class ParsedMarkdownTable(
    val table: MarkdownTable,
    val nextIndex: Int
)
