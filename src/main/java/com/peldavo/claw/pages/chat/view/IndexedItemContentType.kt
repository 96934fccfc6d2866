/*
 * Content-type lookup by index that returns null for every item, though it still reads the item,
 * so an out-of-range index throws.
 */
package com.peldavo.claw.pages.chat.view

class IndexedItemContentType<T>(
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
