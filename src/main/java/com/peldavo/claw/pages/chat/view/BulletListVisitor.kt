/*
 * Markwon visitor that renders a bullet list by walking its items and writing no text of its own.
 */
package com.peldavo.claw.pages.chat.view

import io.noties.markwon.MarkwonVisitor
import org.commonmark.node.BulletList
import org.commonmark.node.Node

internal object BulletListVisitor : MarkwonVisitor.NodeVisitor<Node> {
    override fun visit(visitor: MarkwonVisitor, node: Node) {
        visit(visitor, node as BulletList)
    }

    fun visit(visitor: MarkwonVisitor, list: BulletList) {
        visitor.visitChildren(list)
        // Breaks the line only when a sibling follows, so a final list gets no extra newline.
        if (list.next != null) {
            visitor.ensureNewLine()
        }
    }
}
