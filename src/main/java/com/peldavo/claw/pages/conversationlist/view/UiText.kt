package com.peldavo.claw.pages.conversationlist.view

import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.peldavo.claw.R

/**
 * Fixed texts of the conversation list, resolved from resources at composition.
 */
internal enum class UiText(@StringRes private val resId: Int) {
    ConversationCreateGroupHint(R.string.pages_conversationlist_empty_hint),
    ;

    @Composable
    fun resolveText(): String = stringResource(resId)
}
