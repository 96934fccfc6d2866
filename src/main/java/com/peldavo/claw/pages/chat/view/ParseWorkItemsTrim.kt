/*
 * Function that returns its string with leading and trailing whitespace removed.
 */
package com.peldavo.claw.pages.chat.view

internal object ParseWorkItemsTrim : (String) -> String {
    override fun invoke(value: String): String = value.trim()
}
