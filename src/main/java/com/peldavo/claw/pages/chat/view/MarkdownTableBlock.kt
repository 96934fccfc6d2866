/*
 * Render block that wraps one table as a MarkdownTable.
 */
package com.peldavo.claw.pages.chat.view

internal data class MarkdownTableBlock(
    val table: MarkdownTable,
) : MarkdownRenderBlock()
