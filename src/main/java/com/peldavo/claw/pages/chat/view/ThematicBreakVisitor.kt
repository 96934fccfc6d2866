/*
 * Handles thematic break nodes by emitting nothing, so a horizontal rule leaves no trace in the
 * rendered text or its spans.
 */
package com.peldavo.claw.pages.chat.view

import io.noties.markwon.MarkwonVisitor
import org.commonmark.node.Node
import org.commonmark.node.ThematicBreak

internal object ThematicBreakVisitor : MarkwonVisitor.NodeVisitor<Node> {
    override fun visit(visitor: MarkwonVisitor, node: Node) {
        visit(visitor, node as ThematicBreak)
    }

    fun visit(visitor: MarkwonVisitor, thematicBreak: ThematicBreak) {
        // 这里故意不用 Markwon 默认的 ThematicBreakSpan：
        // 完全不写入任何字符，也不附加任何 Span。
    }
}
