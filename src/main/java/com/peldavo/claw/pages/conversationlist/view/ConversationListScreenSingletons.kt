package com.peldavo.claw.pages.conversationlist.view

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Lambdas of ConversationListScreen built once and shared by every use.
 */
internal object ConversationListScreenSingletons {
    /**
     * The empty-state hint of the blurred list behind the expanded guide popup.
     */
    @JvmField
    val lambda_2: @Composable (LazyItemScope.() -> Unit) = { ConversationEmptyHint() }
}
