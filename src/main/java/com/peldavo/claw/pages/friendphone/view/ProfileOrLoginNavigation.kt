/*
 * Returns a handler that routes to bind-phone when hasSession is true, otherwise to login.
 */
package com.peldavo.claw.pages.friendphone.view

import com.peldavo.claw.common.router.RouterManager

internal fun ProfileOrLoginNavigation(hasSession: Boolean): () -> Unit = {
    if (hasSession) {
        RouterManager.navigate("pages/profile/bind-phone")
    } else {
        RouterManager.navigate("pages/login")
    }
}
