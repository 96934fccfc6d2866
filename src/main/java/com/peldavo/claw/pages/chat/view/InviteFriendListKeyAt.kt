/*
 * Returns the list key that key computes for the item at an index.
 */
package com.peldavo.claw.pages.chat.view

class InviteFriendListKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : ((Int) -> Any) {
    override fun invoke(index: Int): Any = key(items[index])
}
