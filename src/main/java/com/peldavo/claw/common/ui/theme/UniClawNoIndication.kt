/*
 * Supplies the indication that AppTheme installs. Every node it creates only draws the content and
 * ignores the interaction source, so no press state is ever shown.
 */
package com.peldavo.claw.common.ui.theme

import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.node.DelegatableNode
import androidx.compose.ui.node.DrawModifierNode

/** 不绘制任何点击反馈的 Indication，只绘制内容本身。 */
internal object UniClawNoIndication : IndicationNodeFactory {
    override fun create(interactionSource: InteractionSource): DelegatableNode {
        return NoIndicationNode()
    }

    private class NoIndicationNode : Modifier.Node(), DrawModifierNode {
        override fun ContentDrawScope.draw() {
            drawContent()
        }
    }

    /**
     * Identity equality and a fixed hash make every comparison of this singleton match, so
     * modifiers that hold it stay equal across recompositions.
     */
    override fun equals(other: Any?): Boolean = other === this

    override fun hashCode(): Int = -1
}
