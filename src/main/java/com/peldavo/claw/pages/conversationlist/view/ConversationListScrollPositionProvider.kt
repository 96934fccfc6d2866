/*
 * Returns the list's first visible item index and that item's scroll offset in pixels as a pair,
 * for example (3, 120).
 */
package com.peldavo.claw.pages.conversationlist.view

import androidx.compose.foundation.lazy.LazyListState

internal class ConversationListScrollPositionProvider(private val conversationListState: LazyListState) : () -> Pair<Int, Int> {
    override fun invoke(): Pair<Int, Int> =
        conversationListState.firstVisibleItemIndex to
            conversationListState.firstVisibleItemScrollOffset
}
