/*
 * Builds each archive row's lazy-list key by passing the index and its entry to the supplied
 * function.
 */
package com.peldavo.claw.pages.chat.view

internal class ArchivePreviewItemKey(
    private val items: List<String>,
    private val key: (Int, String) -> String,
) : (Int) -> String {
    override fun invoke(index: Int): String = key(index, items[index])
}
