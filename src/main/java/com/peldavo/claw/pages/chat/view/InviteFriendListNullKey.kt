/*
 * Key function that ignores its argument and always returns null.
 */
package com.peldavo.claw.pages.chat.view

object InviteFriendListNullKey : ((Any?) -> Nothing?) {
    override fun invoke(it: Any?): Nothing? = null
}
