/*
 * A content-type function that returns null for every item, so all items share one type.
 */
package com.peldavo.claw.pages.chat.view

object DefaultContentType : (Any?) -> Nothing? {

    override fun invoke(it: Any?): Nothing? {
        return null
    }

}
