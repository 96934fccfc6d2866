/*
 * Markwon visitor that renders an ordered list by walking its items and writing no text of its
 * own.
 */
package com.peldavo.claw.pages.chat.view

import io.noties.markwon.MarkwonVisitor
import org.commonmark.node.Node
import org.commonmark.node.OrderedList

internal object OrderedListVisitor : MarkwonVisitor.NodeVisitor<Node> {
    override fun visit(visitor: MarkwonVisitor, node: Node) {
        visit(visitor, node as OrderedList)
    }

    fun visit(visitor: MarkwonVisitor, list: OrderedList) {
        visitor.visitChildren(list)
        // Breaks the line only when a sibling follows, so a final list gets no extra newline.
        if (list.next != null) {
            visitor.ensureNewLine()
        }
    }
}
