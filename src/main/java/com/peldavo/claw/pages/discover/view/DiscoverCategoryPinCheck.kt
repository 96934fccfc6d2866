package com.peldavo.claw.pages.discover.view

internal class DiscoverCategoryPinCheck(
    private val listState: androidx.compose.foundation.lazy.LazyListState,
    private val categoryHeaderIndex: Int,
) : () -> Boolean {
    // Pin when the category row has reached the top, or has scrolled past the header.
    override fun invoke(): Boolean {
        val visibleItems = listState.layoutInfo.visibleItemsInfo
        val categoryItem = visibleItems.firstOrNull { it.key == "discover_categories" }
        if (categoryItem != null) {
            return categoryItem.offset <= 0
        }
        // With the category row off screen, pin only once the list is past the header index. An
        // empty list never pins.
        val firstItem = visibleItems.firstOrNull()
        return firstItem != null && firstItem.index > categoryHeaderIndex
    }
}
