/*
 * Sealed base type for markdown render blocks, extended by the text and table block types.
 */
package com.peldavo.claw.pages.chat.view

internal sealed class MarkdownRenderBlock
