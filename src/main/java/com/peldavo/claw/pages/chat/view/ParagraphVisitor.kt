/*
 * Renders a paragraph by writing its children, marking it as in a tight list, breaking the line
 * only before a sibling, then attaching spans.
 */
package com.peldavo.claw.pages.chat.view

import io.noties.markwon.MarkwonVisitor
import io.noties.markwon.core.CoreProps
import org.commonmark.node.Node
import org.commonmark.node.Paragraph

internal object ParagraphVisitor : MarkwonVisitor.NodeVisitor<Node> {
    override fun visit(visitor: MarkwonVisitor, node: Node) {
        visit(visitor, node as Paragraph)
    }

    fun visit(visitor: MarkwonVisitor, paragraph: Paragraph) {
        val length = visitor.length()
        visitor.visitChildren(paragraph)

        // Set to true for every paragraph, so span factories reading this prop treat each
        // paragraph as in a tight list.
        CoreProps.PARAGRAPH_IS_IN_TIGHT_LIST.set(visitor.renderProps(), true)

        if (paragraph.next != null) {
            visitor.ensureNewLine()
        }

        visitor.setSpansForNodeOptional(paragraph, length)
    }
}
