package com.peldavo.claw.pages.friends.view

import com.peldavo.claw.common.router.RouterManager

internal object AddFriendNavigation : () -> Unit {
    override fun invoke() {
        // Pushes the add-friend entry page (the builder gives its blank source "search"), with no session check.
        RouterManager.navigate(RouterManager.buildRouteForNative("pages/friend/add"))
    }
}
