/*
 * Maps a list index to a key by passing that index and its item to the supplied key function.
 */
package com.peldavo.claw.pages.chat.view

class IndexedItemKey<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
