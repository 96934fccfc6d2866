/*
 * Search entry action: without a session it opens login, otherwise it opens search with the chat
 * scope.
 */
package com.peldavo.claw.pages.conversationlist.view

import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.features.auth.AuthState

/**
 * Holds no state, so one shared object serves every caller.
 */
internal object ConversationSearchClickHandler : () -> Unit {
    override fun invoke() {
        if (!AuthState.hasSession()) {
            RouterManager.navigate("pages/login")
        } else {
            RouterManager.navigate("pages/conversation/search?scope=chat")
        }
    }
}
