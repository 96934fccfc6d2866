/*
 * Turns a per-friend content type function into an index-based one by reading the friend at that
 * index from items.
 */
package com.peldavo.claw.pages.groupcreate.view

import com.peldavo.claw.pages.friends.model.Friend

private class ItemContentTypeAt(
    private val contentType: (Friend) -> Any?,
    private val items: List<Friend>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
