/*
 * Loads the group's member list, merges in the user's friends, and publishes the result to Compose
 * state and GroupMemberSnapshotCache. The friend list is reloaded only when forced or empty.
 * Members are fetched from several candidate IDs, with retries. Comparing groupMemberLoadToken
 * with requestToken lets a newer load supersede this one: once the token differs, the function
 * returns before writing member state.
 */
package com.peldavo.claw.pages.compliance.view

import androidx.compose.runtime.MutableState
import com.peldavo.claw.common.util.DisplayNameResolver
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.chat.api.ChatApi
import com.peldavo.claw.pages.conversationlist.model.GroupMember
import com.peldavo.claw.pages.conversationlist.model.GroupMemberSnapshotCache
import com.peldavo.claw.pages.friends.model.Friend
import kotlinx.coroutines.delay

internal suspend fun loadAndApplyGroupMembers(
    api: ChatApi,
    conversationId: String,
    rawConversationId: String,
    forceRefresh: Boolean,
    currentUserId: String,
    requestToken: Long,
    friends: MutableState<List<Friend>>,
    groupImGroupId: MutableState<String>,
    groupMembers: MutableState<List<GroupMember>>,
    groupMembersFirstLoadReady: MutableState<Boolean>,
    groupMembersLastLoadedAt: MutableState<Long>,
    groupMembersHydratedWithFriends: MutableState<Boolean>,
    groupMemberLoadToken: MutableState<Long>
) {
    // An empty or failed friend fetch keeps the previous friends. A new non-empty list is written
    // back only if it differs.
    val friendList = if (forceRefresh || friends.value.isEmpty()) {
        runCatching { api.getFriends(AuthState.userId()) }
            .getOrDefault(emptyList())
            .takeIf { it.isNotEmpty() }
            ?.also { loaded -> if (loaded != friends.value) friends.value = loaded }
            ?: friends.value
    } else {
        friends.value
    }
    var loadedMembers = emptyList<GroupMember>()
    val loadCandidates = buildGroupMemberLoadCandidates(
        conversationId = conversationId,
        rawConversationId = rawConversationId,
        groupImGroupId = groupImGroupId.value
    )
    var attempts = 0
    // Up to four attempts, 700 ms apart, while the result stays empty.
    while (attempts < 4) {
        loadedMembers = loadGroupMembersFromCandidates(
            api = api,
            currentUserId = AuthState.userId(),
            candidateIds = loadCandidates
        )
        // This is checked after every fetch, so a superseded request stops before writing any
        // member state.
        if (groupMemberLoadToken.value != requestToken) return
        // Breaking on attempt index 3 avoids a pointless delay after the final fetch.
        if (loadedMembers.isNotEmpty() || attempts == 3) break
        delay(700L)
        attempts += 1
    }

    // If the loaded list does not contain the current user, clear the displayed members.
    if (loadedMembers.isNotEmpty() &&
        currentUserId.isNotBlank() &&
        loadedMembers.none { member -> DisplayNameResolver.sameLogicalUserId(member.userId, currentUserId) }
    ) {
        groupMembers.value = emptyList()
        // This returns without setting the load flags or updating the cache.
        return
    }

    // An empty response must not wipe a previous snapshot: keep it in place and only
    // mark the load as "attempted" so the UI stops showing the loading skeleton.
    if (loadedMembers.isEmpty() && groupMembers.value.isNotEmpty()) {
        groupMembersFirstLoadReady.value = true
        groupMembersLastLoadedAt.value = System.currentTimeMillis()
        groupMembersHydratedWithFriends.value =
            groupMembersHydratedWithFriends.value || friendList.isNotEmpty()
        return
    }

    // Friend data is merged into the members first, and the combined list is then sorted for
    // display.
    val resolved = sortGroupMembersForDisplay(
        resolveGroupMembersForSettings(
            members = loadedMembers,
            friends = friendList
        )
    )
    // The equality check avoids reassigning state when the list is unchanged.
    if (resolved != groupMembers.value) {
        groupMembers.value = resolved
    }
    val hydratedWithFriends = friendList.isNotEmpty()
    // The cache receives every candidate ID plus whether friends were available when the list was
    // resolved.
    GroupMemberSnapshotCache.put(loadCandidates, resolved, hydratedWithFriends)
    groupMembersFirstLoadReady.value = true
    groupMembersLastLoadedAt.value = System.currentTimeMillis()
    // Unlike the empty-result path, this overwrites the flag, so it can become false.
    groupMembersHydratedWithFriends.value = hydratedWithFriends
}
