/*
 * Function that takes an Int and returns it unchanged.
 */
package com.peldavo.claw.pages.chat.view

internal object WorkProgressPopupIdentity1 : (Int) -> Int {
    override fun invoke(value: Int): Int = value
}
