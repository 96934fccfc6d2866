/*
 * Wraps a hint keyword in a lazy-list item lambda that renders AddFriendGuideRow with that
 * keyword.
 */
package com.peldavo.claw.pages.conversationsearch.view

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class AddFriendGuideItem(
    private val hintKeyword: String,
) {

    val content: @Composable LazyItemScope.() -> Unit = {
        AddFriendGuideRow(hintKeyword)
    }
}
