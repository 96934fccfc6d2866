/*
 * A key lambda that returns null for every item, whatever it is given.
 */
package com.peldavo.claw.pages.discover.view

public object NullItemKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
