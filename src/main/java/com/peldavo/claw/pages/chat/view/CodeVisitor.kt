/*
 * Renders inline code by appending its literal text unchanged and attaching whatever spans are
 * registered for code nodes.
 */
package com.peldavo.claw.pages.chat.view

import io.noties.markwon.MarkwonVisitor
import org.commonmark.node.Code
import org.commonmark.node.Node

internal object CodeVisitor : MarkwonVisitor.NodeVisitor<Node> {
    override fun visit(visitor: MarkwonVisitor, node: Node) {
        visit(visitor, node as Code)
    }

    fun visit(visitor: MarkwonVisitor, code: Code) {
        // Captured before appending so the spans cover exactly the literal.
        val length = visitor.length()
        visitor.builder().append(code.literal)
        visitor.setSpansForNodeOptional(code, length)
    }
}
