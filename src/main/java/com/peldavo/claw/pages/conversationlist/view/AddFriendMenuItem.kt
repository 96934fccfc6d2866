/*
 * Add-friend menu action: hides the shared action menu, then opens the add-friend page.
 */
package com.peldavo.claw.pages.conversationlist.view

import androidx.compose.runtime.MutableState
import com.peldavo.claw.common.router.RouterManager

internal class AddFriendMenuItem(private val showActionMenu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showActionMenu.value = false
        // Unlike the sibling menu items, this route goes through buildRouteForNative before
        // navigating.
        RouterManager.navigate(RouterManager.buildRouteForNative("pages/friend/add"))
    }
}
