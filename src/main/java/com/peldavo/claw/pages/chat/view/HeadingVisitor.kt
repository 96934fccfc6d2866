/*
 * Renders a heading on its own line: it starts a fresh line, writes the heading's children,
 * records the level, then attaches spans from that start offset.
 */
package com.peldavo.claw.pages.chat.view

import io.noties.markwon.MarkwonVisitor
import io.noties.markwon.core.CoreProps
import org.commonmark.node.Heading
import org.commonmark.node.Node

internal object HeadingVisitor : MarkwonVisitor.NodeVisitor<Node> {
    override fun visit(visitor: MarkwonVisitor, node: Node) {
        visit(visitor, node as Heading)
    }

    fun visit(visitor: MarkwonVisitor, heading: Heading) {
        visitor.ensureNewLine()

        val length = visitor.length()
        visitor.visitChildren(heading)

        // Must precede setSpansForNodeOptional, because heading span factories read the level from
        // these render props.
        CoreProps.HEADING_LEVEL.set(visitor.renderProps(), heading.level)
        visitor.setSpansForNodeOptional(heading, length)

        if (visitor.hasNext(heading)) {
            visitor.ensureNewLine()
        }
    }
}
