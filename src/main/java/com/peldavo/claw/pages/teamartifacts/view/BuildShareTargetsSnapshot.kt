/*
 * Builds the share-target snapshot: local and remote conversations go through
 * TeamLobsterVisibility.filterPersonalConversations against the same teams and lobsters, and
 * friends go through filterPersonalFriends against teams only. The results, together with the
 * unfiltered groups, are handed to buildForwardTargetConversationsSnapshot.
 */
package com.peldavo.claw.pages.teamartifacts.view

import com.peldavo.claw.pages.adoptclaw.model.ClawProfile
import com.peldavo.claw.pages.chat.model.ForwardTargetConversationsSnapshot
import com.peldavo.claw.pages.chat.model.buildForwardTargetConversationsSnapshot
import com.peldavo.claw.pages.conversationlist.model.Conversation
import com.peldavo.claw.pages.conversationlist.model.GroupInfo
import com.peldavo.claw.pages.friends.model.Friend
import com.peldavo.claw.pages.teams.model.Team
import com.peldavo.claw.pages.teams.model.TeamLobsterVisibility

/**
 * The function is pure and synchronous, so every list must already be loaded. Groups pass through
 * unchanged, while the other three lists go through a visibility filter.
 */
internal fun buildShareTargetsSnapshot(
    conversations: List<Conversation>,
    teams: List<Team>,
    lobsters: List<ClawProfile>,
    remoteConversations: List<Conversation>,
    friends: List<Friend>,
    groups: List<GroupInfo>,
): ForwardTargetConversationsSnapshot = buildForwardTargetConversationsSnapshot(
    conversations = TeamLobsterVisibility.filterPersonalConversations(
        conversations = conversations,
        teams = teams,
        lobsters = lobsters,
    ),
    remoteConversations = TeamLobsterVisibility.filterPersonalConversations(
        conversations = remoteConversations,
        teams = teams,
        lobsters = lobsters,
    ),
    friends = TeamLobsterVisibility.filterPersonalFriends(friends, teams),
    groups = groups,
)
