/*
 * Content-type function that returns null for every item it receives.
 */
package com.peldavo.claw.pages.discover.view

private object NullItemContentType : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
