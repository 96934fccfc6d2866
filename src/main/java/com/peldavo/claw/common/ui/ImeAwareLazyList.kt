/*
 * Keeps the last item of a lazy list fully in view while the list is enabled, re-checking whenever
 * the item count, the keyboard's bottom inset or the enabled flag changes. The check either jumps
 * to the last index or scrolls by exactly the pixels its bottom edge sticks out.
 */
package com.peldavo.claw.common.ui

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalDensity

@Composable
fun ImeAwareKeepLazyListEndVisible(
    listState: LazyListState,
    itemCount: Int,
    enabled: Boolean,
) {
    val density = LocalDensity.current
    val imeBottomPx = WindowInsets.ime.getBottom(density)

    // Keying on the inset reruns the check as the keyboard opens or closes. A key change cancels
    // the previous run.
    LaunchedEffect(enabled, itemCount, imeBottomPx) {
        if (!enabled || itemCount <= 0) return@LaunchedEffect
        listState.keepEndVisible(itemCount)
    }
}

private suspend fun LazyListState.keepEndVisible(itemCount: Int) {
    val targetIndex = itemCount - 1
    if (targetIndex < 0) return

    val layoutInfo = layoutInfo
    val lastVisibleIndex = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1

    // A last visible index below the target means the final item is not laid out, so no size is
    // known yet and a jump is used instead.
    if (lastVisibleIndex < targetIndex) {
        scrollToItem(targetIndex)
        return
    }

    val lastItem = layoutInfo.visibleItemsInfo.lastOrNull { it.index == targetIndex }
    if (lastItem == null) {
        scrollToItem(targetIndex)
        return
    }

    // Example: an item with offset 900, size 200 and viewport end 1000 gives an overflow of 100,
    // so the list scrolls 100px further.
    val overflow = (lastItem.offset + lastItem.size) - layoutInfo.viewportEndOffset
    if (overflow > 0) {
        scrollBy(overflow.toFloat())
    }
}
