/*
 * Returns the content type that contentType computes for the item at an index.
 */
package com.peldavo.claw.pages.chat.view

class InviteFriendListContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : ((Int) -> Any?) {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
