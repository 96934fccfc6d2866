/*
 * Supplies list item keys by returning each item's own key and ignoring the index.
 */
package com.peldavo.claw.pages.chat.view

internal data object MessageItemKey : (Int, ChatRenderMessageItem) -> Any? {
    override fun invoke(index: Int, item: ChatRenderMessageItem) = item.key
}
