/*
 * Shows the entries in reverse order as timeline rows. The bottom row holds entries[0] and gets
 * the third flag; every other row gets the second.
 */
package com.peldavo.claw.pages.chat.view

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed

internal class WorkProgressPopupItems(private val entries: List<String>) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        val reversedEntries = entries.asReversed()
        // The index prefix keeps each key unique, even when two entries have the same text.
        lazyColumn.itemsIndexed(
            reversedEntries,
            key = { index, item -> "${index}_${item.hashCode()}" },
        ) { index, item ->
            WorkProgressPopupTimelineRow(
                item,
                index < entries.lastIndex,
                index == entries.lastIndex,
            )
        }
    }
}
