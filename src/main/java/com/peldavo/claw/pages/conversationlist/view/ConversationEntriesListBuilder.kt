/*
 * Fills a LazyColumn with conversation entries shown in a passive mode, where every tap and delete
 * handler does nothing and current-user mentions are not honored. After the entries, it adds one
 * hint item when the view model holds no conversations.
 */
package com.peldavo.claw.pages.conversationlist.view

import androidx.compose.foundation.lazy.LazyListScope
import com.peldavo.claw.pages.conversationlist.viewmodel.ConversationListViewModel
import com.peldavo.claw.pages.friends.model.Friend

internal class ConversationEntriesListBuilder(
    private val listEntries: List<ConversationListEntry>,
    private val friendByNormalizedId: Map<String, Friend>,
    private val teamGroupConversationIds: Set<String>,
    private val teamGroupNames: Set<String>,
    private val systemNotificationSubtitle: String,
    private val systemNotificationUnreadCount: Int,
    private val viewModel: ConversationListViewModel,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // The captured data is passed through unchanged, while NoOpAction and the two Ignore
        // objects make system-notification taps, conversation taps and delete requests do nothing.
        lazyColumn.conversationEntriesItems(
            entries = listEntries,
            friendByNormalizedId = friendByNormalizedId,
            teamGroupConversationIds = teamGroupConversationIds,
            teamGroupNames = teamGroupNames,
            systemNotificationSubtitle = systemNotificationSubtitle,
            systemNotificationUnreadCount = systemNotificationUnreadCount,
            honorCurrentUserMentions = false,
            onSystemNotificationClick = NoOpAction,
            onConversationClick = IgnoreConversationAction,
            onDeleteConversation = IgnoreConversationLongPressAction,
        )
        // The check reads viewModel.conversations rather than listEntries, so the hint depends
        // only on the view model. The fixed key gives that single item a stable identity across
        // recompositions.
        if (viewModel.conversations.isEmpty()) {
            lazyColumn.item(
                key = "conversation_empty_hint_blur",
                content = ConversationListScreenSingletons.lambda_2,
            )
        }
    }
}
