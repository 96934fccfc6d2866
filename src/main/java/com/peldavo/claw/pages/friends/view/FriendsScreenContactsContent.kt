/*
 * Adds the contacts tab's rows to a lazy list when invoked with its LazyListScope: an entry
 * section fed the pending requests, a title carrying the friend count, then either an empty
 * placeholder or the friend rows. Both lists are fixed at construction, so showing new data needs
 * a new instance.
 */
package com.peldavo.claw.pages.friends.view

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.peldavo.claw.R
import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.common.ui.EmptyView
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import com.peldavo.claw.pages.friends.model.Friend
import com.peldavo.claw.pages.tasks.model.TodoItem

internal class FriendsScreenContactsContent(
    private val mergedPersonalFriends: List<Friend>,
    private val pendingRequests: List<TodoItem>,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope): Unit = scope.run {
        // Fixed string keys let the lazy list keep each row's state across recompositions, and
        // they must stay unique among all items added to the same list.
        item(key = "contacts_entries") {
            ContactsEntrySection(
                pendingRequests = pendingRequests,
                onNewFriendsClick = { RouterManager.navigate("pages/contacts/new-friends") },
                onGroupChatsClick = { RouterManager.navigate("pages/contacts/group-chats") },
            )
        }
        item(key = "personal_friends_merged_title") {
            // The format string receives the merged list size, so an empty list shows a count of 0
            // above the placeholder.
            Text(
                text = stringResource(R.string.pages_contacts_my_friends_title_format, mergedPersonalFriends.size),
                modifier = Modifier.padding(top = 20.dp, bottom = 12.dp),
                color = UniClawDesignSpec.Colors.textListTitle,
                style = TextStyle(
                    fontSize = ContactsTextSize,
                    fontWeight = FontWeight.W600,
                    platformStyle = PlatformTextStyle(includeFontPadding = false),
                ),
            )
        }
        // Exactly one of the two branches runs, so the title is always followed by either the
        // placeholder row or the friend rows, never both.
        if (mergedPersonalFriends.isEmpty()) {
            item(key = "personal_friends_merged_empty") {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 40.dp),
                ) {
                    EmptyView(message = stringResource(R.string.pages_friends_empty))
                }
            }
        } else {
            personalFriendItems(mergedPersonalFriends)
        }
    }
}
