package com.peldavo.claw.pages.chat.viewmodel

import com.peldavo.claw.common.base.BaseViewModel
import com.peldavo.claw.common.util.DisplayNameResolver
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.chat.api.ChatApi
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import com.peldavo.claw.pages.teams.model.Team

class ChatViewModel(
    private val api: ChatApi
) : BaseViewModel() {

    /**
     * This holds a value only while a team peer match is shown, and is cleared on reset or error.
     */
    private var teamPeerProgressTemplate: TeamPeerProgressTemplate? = null

    private fun loadTeamPeerProgressHint(
        conversationId: String,
        conversationType: ConversationType,
        rawConversationId: String
    ) {
        // Without a session, or outside a LOBSTER conversation, all hint state and polling are
        // reset at once. This stops a hint from the previous conversation from lingering.
        if (!AuthState.hasSession() || conversationType != ConversationType.LOBSTER) {
            stopTeamPeerProgressPolling()
            teamPeerProgressTemplate = null
            setShowTeamPeerProgressHint(false)
            setTeamPeerName("")
            setTeamPeerAgentNames(emptyList())
            setTeamWorkProgressEntries(emptyList())
            return
        }

        // An error from getTeams here goes to onError and clears the hint. A team with no matching
        // peer instead yields matched=false, which hides the hint and stops polling in onSuccess.
        launch(
            setLoading = false,
            block = {
                val userId = AuthState.userId()
                val teams = api.getTeams(userId)
                val matched = findMatchedTeamPeer(
                    userId = userId,
                    teams = teams,
                    conversationId = conversationId,
                    rawConversationId = rawConversationId
                ) ?: return@launch TeamProgressHintPayload(
                    matched = false,
                    teamName = "",
                    agentNames = emptyList(),
                    entries = emptyList(),
                    progressTemplate = null
                )

                val peerName = DisplayNameResolver.sanitizeNickname(matched.member.nickname)
                    .ifBlank { normalizePeerAccountId(matched.member.userId) }
                    .ifBlank { matched.member.userId }
                    .trim()
                val teamName = matched.team.name.trim()
                val entries = buildTeamPeerProgressEntries(
                    team = matched.team,
                    member = matched.member,
                    peerName = peerName
                )

                TeamProgressHintPayload(
                    matched = true,
                    teamName = teamName,
                    agentNames = listOf(peerName),
                    entries = entries,
                    progressTemplate = TeamPeerProgressTemplate(
                        team = matched.team,
                        member = matched.member,
                        peerName = peerName
                    )
                )
            },
            onSuccess = { payload ->
                // Ignore results that arrive after the user switched to another conversation.
                if (state.conversationId != conversationId || state.conversationType != conversationType) return@launch
                setShowTeamPeerProgressHint(payload.matched)
                setTeamPeerName(payload.teamName)
                setTeamPeerAgentNames(payload.agentNames)
                setTeamWorkProgressEntries(payload.entries)
                teamPeerProgressTemplate = payload.progressTemplate
                if (payload.matched && payload.progressTemplate != null) {
                    startTeamPeerProgressPolling(
                        conversationId = conversationId,
                        conversationType = conversationType,
                        template = payload.progressTemplate
                    )
                } else {
                    stopTeamPeerProgressPolling()
                }
            },
            onError = {
                if (state.conversationId != conversationId || state.conversationType != conversationType) return@launch
                stopTeamPeerProgressPolling()
                teamPeerProgressTemplate = null
                setShowTeamPeerProgressHint(false)
                setTeamPeerName("")
                setTeamPeerAgentNames(emptyList())
                setTeamWorkProgressEntries(emptyList())
            }
        )
    }

    private suspend fun findMatchedTeamPeer(
        userId: String,
        teams: List<Team>,
        conversationId: String,
        rawConversationId: String
    ): TeamPeerMatch? {
        if (teams.isEmpty()) return null
        // Trimming first lets the set drop a raw id that equals the conversation id, so each id is
        // compared once. Blank ids are then removed, and with none left no team is scanned.
        val candidateIds = linkedSetOf(
            conversationId.trim(),
            rawConversationId.trim()
        ).filter { it.isNotBlank() }
        if (candidateIds.isEmpty()) return null

        // Teams are checked in list order, and the first team with a matching agent member wins.
        for (team in teams) {
            val members = if (team.members.isNotEmpty()) {
                team.members
            } else {
                // Teams that come without members are fetched one by one. A failed fetch counts as
                // an empty list, so one failing team never aborts the search of the others.
                runCatching { api.getTeamMembers(userId, team.id) }.getOrElse { emptyList() }
            }
            val peer = members.firstOrNull { member ->
                isTeamAgentMember(member) && candidateIds.any { candidate ->
                    isSamePeerAccount(member.userId, candidate)
                }
            }
            if (peer != null) {
                return TeamPeerMatch(team = team, member = peer)
            }
        }
        return null
    }

    private suspend fun detectTeamAgentPeer(
        userId: String,
        conversationId: String,
        rawConversationId: String
    ): Boolean {
        val uid = userId.trim()
        if (uid.isBlank()) return false
        // Unlike the hint loader, a failed team fetch here just means no team peer.
        val teams = runCatching { api.getTeams(uid) }.getOrElse { emptyList() }
        if (teams.isEmpty()) return false
        return findMatchedTeamPeer(uid, teams, conversationId, rawConversationId) != null
    }

    private suspend fun detectNonPersonalAgentPeer(
        userId: String,
        conversationId: String,
        rawConversationId: String
    ): Boolean {
        // The owned-peer check runs first, so team lookups only happen when it fails.
        if (detectOwnedLobsterPeer(userId, conversationId, rawConversationId)) return true
        return detectTeamAgentPeer(userId, conversationId, rawConversationId)
    }

    private companion object
}
