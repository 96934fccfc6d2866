/*
 * Returns null for any item, so every item gets the same content type.
 */
package com.peldavo.claw.pages.groupmanage.view

internal object GroupAdminsCardNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
