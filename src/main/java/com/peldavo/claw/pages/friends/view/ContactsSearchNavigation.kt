/*
 * Opens the conversation search page with its scope limited to contacts.
 */
package com.peldavo.claw.pages.friends.view

import com.peldavo.claw.common.router.RouterManager

internal object ContactsSearchNavigation : () -> Unit {
    override fun invoke() {
        RouterManager.navigate("pages/conversation/search?scope=contacts")
    }
}
