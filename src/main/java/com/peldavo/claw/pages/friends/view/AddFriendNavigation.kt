package com.peldavo.claw.pages.friends.view

import com.peldavo.claw.common.router.RouterManager

internal object AddFriendNavigation : () -> Unit {
    override fun invoke() {
        // Pushes the add-friend route with no arguments and no session check.
        RouterManager.navigate("pages/friend/add")
    }
}
