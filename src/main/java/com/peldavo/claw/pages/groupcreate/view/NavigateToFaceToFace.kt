/*
 * Opens the face-to-face group page through RouterManager as a reusable no-argument callback.
 */
package com.peldavo.claw.pages.groupcreate.view

import com.peldavo.claw.common.router.RouterManager

internal object NavigateToFaceToFace : () -> Unit {
    override fun invoke() = RouterManager.navigate("pages/group/face-to-face")
}
