/*
 * A singleton function object that does nothing and returns Unit when invoked.
 */
package com.peldavo.claw.pages.conversationlist.view

internal object SmartGroupGuideSheetCallback : () -> Unit {
    override fun invoke() = Unit
}
