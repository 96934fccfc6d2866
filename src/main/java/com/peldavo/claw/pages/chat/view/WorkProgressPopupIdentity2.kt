/*
 * Function that takes an Int and returns the same Int unchanged.
 */
package com.peldavo.claw.pages.chat.view

internal object WorkProgressPopupIdentity2 : (Int) -> Int {
    override fun invoke(value: Int): Int = value
}
