/*
 * Callback with no arguments that does nothing when it is invoked.
 */
package com.peldavo.claw.pages.chat.view

internal object WorkProgressPopupEmptyAction : () -> Unit {
    override fun invoke() = Unit
}
