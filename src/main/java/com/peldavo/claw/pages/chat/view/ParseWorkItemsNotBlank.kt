/*
 * Predicate that is true only for strings containing a non-whitespace character.
 */
package com.peldavo.claw.pages.chat.view

internal object ParseWorkItemsNotBlank : (String) -> Boolean {
    override fun invoke(value: String): Boolean = value.isNotBlank()
}
