/*
 * Zero-argument callback object that navigates to the face-to-face group page route.
 */
package com.peldavo.claw.pages.friendadd.view

import com.peldavo.claw.common.router.RouterManager

internal object NavigateToFaceToFaceAction : () -> Unit {
    override fun invoke() {
        RouterManager.navigate("pages/group/face-to-face")
    }
}
