/*
 * Action menu toggle that sends users without a session to login and otherwise flips the shared
 * visibility flag.
 */
package com.peldavo.claw.pages.conversationlist.view

import androidx.compose.runtime.MutableState
import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.features.auth.AuthState

internal class ConversationActionMenuToggle(private val showActionMenu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // Without a session the flag is left unchanged, so the menu cannot open.
        if (!AuthState.hasSession()) {
            RouterManager.navigate("pages/login")
        } else {
            showActionMenu.value = !showActionMenu.value
        }
    }
}
