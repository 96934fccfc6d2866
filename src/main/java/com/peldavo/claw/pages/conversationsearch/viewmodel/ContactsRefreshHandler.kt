/*
 * Callback for a refreshed friend list that, while its search is still current, caches the friends
 * and filters them into contact results. In chat scope it then starts the add-friend hint lookup;
 * in any other scope it clears the hint.
 */
package com.peldavo.claw.pages.conversationsearch.viewmodel

import com.peldavo.claw.pages.friends.model.Friend

internal class ContactsRefreshHandler(
    private val requestToken: Int,
    private val model: ConversationSearchViewModel,
    private val keyword: String,
    private val scope: ConversationSearchScope,
    private val userId: String,
) : (List<Friend>) -> Unit {
    override fun invoke(friends: List<Friend>) {
        // This is the same staleness check as the hint callback, so a stale list is neither cached
        // nor filtered.
        if (requestToken != model.searchRequestToken || model.keyword.trim() != keyword || model.scope != scope) {
            return
        }
        model.friendsCache = friends
        model.contactResults = filterContacts(friends, keyword)
        if (scope == ConversationSearchScope.CHAT) {
            model.resolveAddFriendHintAsync(
                requestToken,
                scope,
                keyword,
                userId,
                friends,
            )
        } else {
            model.addFriendHintKeyword = null
        }
    }
}
