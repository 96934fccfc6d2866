/*
 * Opens the invite dialog in place by setting a shared Compose state flag rather than navigating.
 * Without a session it routes to login and leaves the flag untouched.
 */
package com.peldavo.claw.pages.profile.view

import androidx.compose.runtime.MutableState
import com.peldavo.claw.common.router.RouterManager

internal class ProfileOpenInviteDialogAction(
    private val hasSession: Boolean,
    private val showInviteDialog: MutableState<Boolean>,
): () -> Unit {
    override fun invoke() {
        if (!hasSession) {
            RouterManager.navigate("pages/login")
        } else {
            showInviteDialog.value = true
        }
    }
}
