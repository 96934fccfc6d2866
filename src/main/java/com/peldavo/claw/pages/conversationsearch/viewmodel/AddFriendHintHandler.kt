/*
 * Callback for a user search result that writes the add-friend hint to the view model, but only
 * while the search it was created for is still current.
 */
package com.peldavo.claw.pages.conversationsearch.viewmodel

import com.peldavo.claw.common.network.api.UserSearchResult
import com.peldavo.claw.pages.friends.model.Friend

internal class AddFriendHintHandler(
    private val requestToken: Int,
    private val model: ConversationSearchViewModel,
    private val keyword: String,
    private val scope: ConversationSearchScope,
    private val friends: List<Friend>,
) : (UserSearchResult?) -> Unit {
    override fun invoke(result: UserSearchResult?) {
        // A newer request token, an edited keyword (compared after trimming) or a scope switch
        // marks this result as stale, so it is dropped.
        if (requestToken != model.searchRequestToken || model.keyword.trim() != keyword || model.scope != scope) {
            return
        }
        model.addFriendHintKeyword = buildAddFriendHintKeyword(
            keyword,
            friends,
            result,
        )
    }
}
