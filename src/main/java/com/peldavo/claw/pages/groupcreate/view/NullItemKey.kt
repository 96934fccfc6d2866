/*
 * Key function that ignores its item and always returns null.
 */
package com.peldavo.claw.pages.groupcreate.view

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
