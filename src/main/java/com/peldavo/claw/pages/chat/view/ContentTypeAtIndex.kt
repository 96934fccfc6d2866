/*
 * Turns a per-item content-type function into a lookup by list index.
 */
package com.peldavo.claw.pages.chat.view

class ContentTypeAtIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        // items[index] throws for an index outside the list.
        return contentType(items[index])
    }

}
