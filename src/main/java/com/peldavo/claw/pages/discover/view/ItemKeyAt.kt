/*
 * Turns an index into the key of items[index]; an index outside the list throws.
 */
package com.peldavo.claw.pages.discover.view

public class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(p1: Int): Any = key(items[p1])
}
