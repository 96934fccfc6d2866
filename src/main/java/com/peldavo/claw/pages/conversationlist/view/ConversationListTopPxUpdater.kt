/*
 * Layout callback that stores the top edge of the attached node, in whole pixels relative to the
 * root, into a shared int state.
 */
package com.peldavo.claw.pages.conversationlist.view

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

@Suppress("NOTHING_TO_INLINE")
private inline fun setConversationListTopPx(conversationListTopPx: MutableIntState, value: Int) {
    conversationListTopPx.value = value
}

internal class ConversationListTopPxUpdater(
    private val conversationListTopPx: MutableIntState,
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) {
        // Rounds and then clamps: a top of 87.6 becomes 88, and -12.3 rounds to -12 and is raised
        // to 0 when the node sits above the root's top.
        setConversationListTopPx(
            conversationListTopPx,
            coordinates.boundsInRoot().top
                .roundToInt()
                .coerceAtLeast(0),
        )
    }
}
