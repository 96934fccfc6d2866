/*
 * Decides which teams, personal lobsters, friends and conversations a screen shows by separating
 * team-owned agents from personal ones. Teams are matched to chat groups by normalized group id,
 * or by name when the team has no linked id. Public template teams appear only when such a group
 * exists. When several teams resolve to one group, the stronger match wins, then the fresher
 * timestamp, then the earlier list position. For lobsters, friends and conversations, a matcher
 * built from team members' id aliases and agent nicknames hides entries owned by a team, along
 * with private agents still being created. The object holds no state, and each call works only on
 * its arguments.
 */
package com.peldavo.claw.pages.teams.model

import com.peldavo.claw.pages.adoptclaw.model.ClawProfile
import com.peldavo.claw.pages.conversationlist.model.Conversation
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import com.peldavo.claw.pages.conversationlist.model.GroupInfo
import com.peldavo.claw.pages.friends.model.Friend
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.Locale

object TeamLobsterVisibility {

    /**
     * Every non-template team is kept. A template team is kept only if it won its template key in
     * selectVisiblePublicTeams. The survivors are then reduced to one team per active group. Input
     * order is preserved throughout.
     */
    fun filterVisibleTeams(
        teams: List<Team>,
        groups: List<GroupInfo>
    ): List<Team> {
        if (teams.isEmpty()) return teams
        val activeGroupAwareTeams = selectVisiblePublicTeams(teams, groups)

        // Ids are compared trimmed because selectVisiblePublicTeams collects trimmed, non-blank
        // ids, so a template team with a blank id is dropped here.
        return teams.filter { team ->
            !isPublicTemplateTeam(team) || activeGroupAwareTeams.contains(team.id.trim())
        }.let { filtered ->
            dedupeGroupBackedTeams(filtered, groups)
        }
    }

    /**
     * Returns only the group of the first match. The blank checks repeat those in
     * resolveActiveTeamGroupMatch, so an empty group list or a team with no id and no name gives
     * null.
     */
    fun findActiveTeamGroup(
        team: Team,
        groups: List<GroupInfo>
    ): GroupInfo? {
        if (groups.isEmpty()) return null
        val teamGroupId = normalizeGroupId(team.linkedGroupId)
        val teamName = normalizeName(team.name)
        if (teamGroupId.isBlank() && teamName.isBlank()) return null

        return resolveActiveTeamGroupMatch(team, groups)?.group
    }

    /**
     * Groups are scanned in list order and the first hit is returned. With a linked id, only id
     * matching (strength 2) is tried, against both group id and IM group id. Names are compared
     * (strength 1) only when the linked id is blank. Example: linkedGroupId "GROUP_42" normalizes
     * to "42", which matches a group whose imGroupId "group42" also normalizes to "42".
     */
    private fun resolveActiveTeamGroupMatch(
        team: Team,
        groups: List<GroupInfo>
    ): TeamGroupMatch? {
        if (groups.isEmpty()) return null
        val teamGroupId = normalizeGroupId(team.linkedGroupId)
        val teamName = normalizeName(team.name)
        if (teamGroupId.isBlank() && teamName.isBlank()) return null

        groups.forEach { group ->
            val groupAliases = buildGroupAliases(group.id, group.imGroupId)
            if (teamGroupId.isNotBlank() && groupAliases.contains(teamGroupId)) {
                return TeamGroupMatch(group = group, strength = GROUP_ID_MATCH_STRENGTH)
            }
            if (teamGroupId.isBlank() && teamName.isNotBlank() && normalizeName(group.name) == teamName) {
                return TeamGroupMatch(group = group, strength = GROUP_NAME_MATCH_STRENGTH)
            }
        }
        return null
    }

    /**
     * With the default empty team list the matcher matches nothing, so only team-internal agents
     * are removed.
     */
    fun filterPersonalLobsters(
        lobsters: List<ClawProfile>,
        teams: List<Team> = emptyList()
    ): List<ClawProfile> {
        if (lobsters.isEmpty()) return lobsters
        val matcher = buildMatcher(teams)
        return lobsters.filter { lobster ->
            !matcher.matches(
                id = lobster.id,
                botId = lobster.botId,
                name = lobster.name,
                lobsterType = lobster.lobsterType
            ) && !isTeamInternalAgent(lobster)
        }
    }

    /**
     * Non-lobster friends are always kept. A lobster friend is hidden when its userId aliases hit
     * a team member id, when it is agent-typed and its nickname (or userCode if the nickname is
     * blank) equals a team agent nickname, or when a public team is still creating and the friend
     * is a creating private agent.
     */
    fun filterPersonalFriends(
        friends: List<Friend>,
        teams: List<Team>
    ): List<Friend> {
        if (friends.isEmpty()) return friends
        val matcher = buildMatcher(teams)
        val hasCreatingPublicTeams = teams.any { isCreatingPublicTeam(it) }
        // When nothing could hide a friend, the original list is returned untouched.
        if (matcher.isEmpty() && !hasCreatingPublicTeams) return friends
        return friends.filter { friend ->
            if (!isLobsterFriend(friend)) {
                return@filter true
            }
            val shouldHide = matcher.matches(
                id = friend.userId,
                botId = "",
                name = friend.nickname.ifBlank { friend.userCode },
                lobsterType = friend.userType
            ) || (hasCreatingPublicTeams && isCreatingAgentFriend(friend))
            !shouldHide
        }
    }

    fun filterPersonalConversations(
        conversations: List<Conversation>,
        teams: List<Team>,
        lobsters: List<ClawProfile> = emptyList()
    ): List<Conversation> {
        if (conversations.isEmpty()) return conversations
        val matcher = buildMatcher(teams)
        // toMap keeps the last lobster when two lobsters share an alias.
        val lobsterByAlias = lobsters
            .flatMap { lobster ->
                buildConversationAliases(lobster.id, lobster.botId).map { alias -> alias to lobster }
            }
            .toMap()
        val hasTeamInternalLobsters = lobsters.any { isTeamInternalAgent(it) }
        if (matcher.isEmpty() && !hasTeamInternalLobsters) return conversations
        return conversations.filter { conversation ->
            if (conversation.conversationType != ConversationType.LOBSTER) {
                return@filter true
            }
            // The conversation id is tried before the raw id, and the first alias that maps to a
            // lobster wins.
            val lobster = buildConversationAliases(
                conversation.id,
                conversation.rawConversationId
            ).firstNotNullOfOrNull { alias -> lobsterByAlias[alias] }
            // A known team-internal lobster is hidden outright. Otherwise the matcher decides: the
            // name falls back to clawName when no lobster is found or its name is blank. With no
            // lobster, lobsterType is empty, so only id matching can apply.
            !(
                if (lobster != null && isTeamInternalAgent(lobster)) {
                    true
                } else {
                    matcher.matches(
                        id = conversation.id,
                        botId = lobster?.botId ?: "",
                        name = lobster?.name?.ifBlank { conversation.clawName } ?: conversation.clawName,
                        lobsterType = lobster?.lobsterType ?: ""
                    )
                }
            )
        }
    }

    /**
     * Only agent-typed profiles qualify, and a positive publicAgentId marks the profile public. An
     * explicit isShareable of false makes it internal, while a null value counts only during a
     * creating-like status. Example: type "CUSTOM_AGENT", no publicAgentId, isShareable null,
     * status "Pending" gives true.
     */
    fun isTeamInternalAgent(profile: ClawProfile): Boolean {
        val lobsterType = profile.lobsterType.trim().lowercase(Locale.ROOT)
        val isAgentType = lobsterType == "agent" || lobsterType.endsWith("_agent")
        if (!isAgentType) {
            return false
        }

        if ((profile.publicAgentId ?: 0) > 0) {
            return false
        }

        if (profile.isShareable == false) {
            return true
        }

        // Since false was handled above, this is true only for a null isShareable.
        return profile.isShareable != true && isCreatingStatus(profile.status)
    }

    private fun isCreatingPublicTeam(team: Team): Boolean {
        return team.publicTermId.trim().isNotBlank() && isCreatingStatus(team.status)
    }

    /**
     * A team counts as a template team exactly when its publicTermId is non-blank.
     */
    private fun isPublicTemplateTeam(team: Team): Boolean {
        return team.publicTermId.trim().isNotBlank()
    }

    /**
     * Each template team that resolves to a group becomes a candidate under its publicTeamKey, and
     * the best candidate per key is kept. The winners' trimmed ids are returned. With no groups,
     * no template team is visible at all.
     */
    private fun selectVisiblePublicTeams(
        teams: List<Team>,
        groups: List<GroupInfo>
    ): Set<String> {
        if (groups.isEmpty()) {
            return emptySet()
        }

        return teams
            .mapIndexedNotNull { index, team ->
                if (!isPublicTemplateTeam(team)) {
                    return@mapIndexedNotNull null
                }
                publicTeamKey(team).takeIf { it.isNotBlank() }?.let { key ->
                    val match = resolveActiveTeamGroupMatch(team, groups) ?: return@let null
                    PublicTeamCandidate(
                        team = team,
                        index = index,
                        freshness = resolveTeamFreshness(team),
                        groupKey = activeGroupKey(match.group),
                        groupMatchStrength = match.strength
                    ).let { candidate ->
                        key to candidate
                    }
                }
            }
            .fold(mutableMapOf<String, PublicTeamCandidate>()) { acc, (key, candidate) ->
                val current = acc[key]
                if (
                    current == null ||
                    isNewerPublicTeamCandidate(candidate, current)
                ) {
                    acc[key] = candidate
                }
                acc
            }
            .values
            .map { it.team.id.trim() }
            .filter { it.isNotBlank() }
            .toSet()
    }

    /**
     * Among public-like teams that resolve to an active group, one team per group key is kept.
     * Teams with a blank id, teams that are not public-like and teams without a group all pass
     * through. Winners are tracked by trimmed team id, so any team sharing a winner's id is kept
     * too.
     */
    private fun dedupeGroupBackedTeams(
        teams: List<Team>,
        groups: List<GroupInfo>
    ): List<Team> {
        if (teams.size < 2 || groups.isEmpty()) {
            return teams
        }

        val selectedKeys = mutableSetOf<String>()
        val selectedCandidates = mutableMapOf<String, PublicTeamCandidate>()
        val unkeyedTeamIds = mutableSetOf<String>()
        teams.forEachIndexed { index, team ->
            if (!isPublicLikeTeam(team)) {
                unkeyedTeamIds.add(team.id.trim())
                return@forEachIndexed
            }

            val match = resolveActiveTeamGroupMatch(team, groups)
            // The group key prefers the group id and falls back to the IM group id.
            val groupKey = match?.group?.let(::activeGroupKey).orEmpty()
            if (groupKey.isBlank()) {
                unkeyedTeamIds.add(team.id.trim())
                return@forEachIndexed
            }

            val candidate = PublicTeamCandidate(
                team = team,
                index = index,
                freshness = resolveTeamFreshness(team),
                groupKey = groupKey,
                groupMatchStrength = match?.strength ?: 0
            )
            val current = selectedCandidates[groupKey]
            if (current == null || isNewerPublicTeamCandidate(candidate, current)) {
                selectedCandidates[groupKey] = candidate
            }
        }
        selectedKeys.addAll(selectedCandidates.values.map { it.team.id.trim() }.filter { it.isNotBlank() })

        return teams.filter { team ->
            val teamId = team.id.trim()
            if (teamId.isBlank()) {
                return@filter true
            }
            if (!isPublicLikeTeam(team)) {
                return@filter true
            }

            // The match is recomputed from the same inputs, so it yields the same key as the first
            // pass.
            val match = resolveActiveTeamGroupMatch(team, groups)
            val groupKey = match?.group?.let(::activeGroupKey).orEmpty()
            groupKey.isBlank() || selectedKeys.contains(teamId)
        }
    }

    /**
     * Example: publicTermId " Alpha " gives "template:alpha". Without one, the name "Sales" gives
     * "name:sales", and if both are blank the result is an empty string.
     */
    private fun publicTeamKey(team: Team): String {
        val publicTermId = team.publicTermId.trim().lowercase(Locale.ROOT)
        if (publicTermId.isNotBlank()) {
            return "template:$publicTermId"
        }
        val name = normalizeName(team.name)
        return name.takeIf { it.isNotBlank() }?.let { "name:$it" } ?: ""
    }

    private fun isPublicLikeTeam(team: Team): Boolean {
        // A team is public-like when it is a template team or has any member accepted by
        // isTeamLobsterMember.
        return isPublicTemplateTeam(team) || team.members.any(::isTeamLobsterMember)
    }

    /**
     * Ordering is higher match strength first, then larger freshness, then the smaller list index.
     * Example: both at strength 2 with freshness 1000 and 2000, the 2000 candidate wins.
     */
    private fun isNewerPublicTeamCandidate(
        candidate: PublicTeamCandidate,
        current: PublicTeamCandidate
    ): Boolean {
        if (candidate.groupMatchStrength != current.groupMatchStrength) {
            return candidate.groupMatchStrength > current.groupMatchStrength
        }
        if (candidate.freshness != current.freshness) {
            return candidate.freshness > current.freshness
        }
        return candidate.index < current.index
    }

    /**
     * Freshness is the later of the updated and created times, and an unparsable field counts as
     * 0.
     */
    private fun resolveTeamFreshness(team: Team): Long {
        return maxOf(
            parseTimeMillis(team.updatedAt),
            parseTimeMillis(team.createdAt)
        )
    }

    /**
     * Parsers are tried in order: plain integer, ISO instant, offset date-time, then local
     * date-time with a space turned into "T" and read as UTC. Anything else gives 0.
     */
    private fun parseTimeMillis(value: String): Long {
        val raw = value.trim()
        if (raw.isBlank()) {
            return 0L
        }

        // Numeric strings are returned as is with no unit conversion, so they compare directly
        // against the parsed millisecond values.
        raw.toLongOrNull()?.let { return it }
        return runCatching { Instant.parse(raw).toEpochMilli() }.getOrNull()
            ?: runCatching { OffsetDateTime.parse(raw).toInstant().toEpochMilli() }.getOrNull()
            ?: runCatching {
                LocalDateTime.parse(raw.replace(' ', 'T'))
                    .toInstant(ZoneOffset.UTC)
                    .toEpochMilli()
            }.getOrElse { 0L }
    }

    /**
     * Collects id aliases and lowercased nicknames from members that isTeamLobsterMember accepts,
     * across all teams. Blank entries are removed before the sets are frozen.
     */
    private fun buildMatcher(teams: List<Team>): TeamLobsterMatcher {
        val ids = linkedSetOf<String>()
        val names = linkedSetOf<String>()
        teams.forEach { team ->
            team.members.forEach { member ->
                if (isTeamLobsterMember(member)) {
                    addIdAliases(ids, member.userId)
                    names += normalizeName(member.nickname)
                }
            }
        }
        return TeamLobsterMatcher(
            ids = ids.filter { it.isNotBlank() }.toSet(),
            agentNames = names.filter { it.isNotBlank() }.toSet()
        )
    }

    /**
     * Type fields are trimmed and lowercased before comparison, and userId prefixes are matched
     * case-insensitively.
     */
    private fun isTeamLobsterMember(member: TeamMember): Boolean {
        val userType = member.userType.trim().lowercase(Locale.ROOT)
        val lobsterType = member.lobsterType.trim().lowercase(Locale.ROOT)
        return userType.contains("lobster") ||
            userType.contains("claw") ||
            userType.contains("") ||
            lobsterType == "agent" ||
            member.userId.startsWith("lobster_", ignoreCase = true) ||
            member.userId.startsWith("claw_", ignoreCase = true) ||
            member.userId.startsWith("", ignoreCase = true)
    }

    private fun isLobsterFriend(friend: Friend): Boolean {
        val userType = friend.userType.trim().lowercase(Locale.ROOT)
        val lobsterType = friend.lobsterType.trim().lowercase(Locale.ROOT)
        // Any non-blank lobsterType is enough to treat a friend as a lobster.
        return userType.contains("lobster") ||
            userType.contains("claw") ||
            userType.contains("") ||
            userType == "agent" ||
            userType.endsWith("_agent") ||
            lobsterType.isNotBlank() ||
            friend.userId.startsWith("lobster_", ignoreCase = true) ||
            friend.userId.startsWith("claw_", ignoreCase = true) ||
            friend.userId.startsWith("", ignoreCase = true)
    }

    /**
     * Requires a creating-like lobsterStatus, no positive publicAgentId and a shareable flag that
     * is not true (null passes). After that, any agent-like type qualifies, as does a blank
     * lobsterType with a userType containing "lobster".
     */
    private fun isCreatingAgentFriend(friend: Friend): Boolean {
        val userType = friend.userType.trim().lowercase(Locale.ROOT)
        val lobsterType = friend.lobsterType.trim().lowercase(Locale.ROOT)
        val isCreating = isCreatingStatus(friend.lobsterStatus)
        if (!isCreating) {
            return false
        }

        if ((friend.publicAgentId ?: 0) > 0) {
            return false
        }

        if (friend.isShareable == true) {
            return false
        }

        return userType == "agent" ||
            userType.endsWith("_agent") ||
            userType.contains("agent") ||
            lobsterType == "agent" ||
            lobsterType.endsWith("_agent") ||
            (lobsterType.isBlank() && userType.contains("lobster"))
    }

    /**
     * Six statuses count as in progress, compared case-insensitively after trimming, and "running"
     * is one of them.
     */
    private fun isCreatingStatus(status: String): Boolean {
        val lower = status.trim().lowercase(Locale.ROOT)
        return lower == "creating" ||
            lower == "deploying" ||
            lower == "pending" ||
            lower == "processing" ||
            lower == "running" ||
            lower == "in_progress"
    }

    private fun addIdAliases(target: MutableSet<String>, id: String) {
        target += buildIdAliases(id)
    }

    /**
     * Blank inputs add nothing, so an empty botId contributes no alias. Results may include a
     * blank string, which matches() skips.
     */
    private fun buildIdAliases(vararg rawIds: String): Set<String> {
        return linkedSetOf<String>().apply {
            rawIds.forEach { raw ->
                val text = raw.trim()
                if (text.isBlank()) {
                    return@forEach
                }
                add(normalizeEntityId(text))
                add(normalizeEntityId(text.removePrefix("").removePrefix("")))
            }
        }
    }

    /**
     * Works like buildIdAliases but also adds the form with "lobster_" removed, and drops blank
     * aliases.
     */
    private fun buildConversationAliases(vararg rawIds: String): Set<String> {
        return linkedSetOf<String>().apply {
            rawIds.forEach { raw ->
                val alias = raw.trim()
                if (alias.isBlank()) {
                    return@forEach
                }
                add(normalizeEntityId(alias))
                add(normalizeEntityId(alias.removePrefix("").removePrefix("")))
                add(normalizeEntityId(alias.removePrefix("lobster_")))
            }
        }.filter { it.isNotBlank() }.toSet()
    }

    /**
     * Blank input gives an empty string, and every result is trimmed and lowercased.
     */
    private fun normalizeEntityId(rawId: String): String {
        var value = rawId.trim()
        if (value.isBlank()) {
            return ""
        }

        value = when {
            value.startsWith("", ignoreCase = true) -> value.substring(4)
            value.startsWith("", ignoreCase = true) -> value.substring(3).trimStart(*charArrayOf())
            value.startsWith("lobster_", ignoreCase = true) -> value.substring(8)
            value.startsWith("claw_", ignoreCase = true) -> value.substring(5)
            value.startsWith("", ignoreCase = true) -> value.substring(4)
            value.startsWith("user_", ignoreCase = true) -> value.substring(5)
            else -> value
        }

        return value.trim().lowercase(Locale.ROOT)
    }

    private fun normalizeName(value: String): String {
        return value.trim().lowercase(Locale.ROOT)
    }

    /**
     * Each id yields its raw lowercased form plus its normalized form, with blanks dropped.
     * Example: "GROUP_42" gives "group_42" and "42".
     */
    private fun buildGroupAliases(vararg rawIds: String): Set<String> {
        return rawIds
            .flatMap { raw ->
                val normalized = normalizeGroupId(raw)
                listOf(raw.trim().lowercase(Locale.ROOT), normalized)
            }
            .filter { it.isNotBlank() }
            .toSet()
    }

    private fun activeGroupKey(group: GroupInfo): String {
        return normalizeGroupId(group.id).ifBlank { normalizeGroupId(group.imGroupId) }
    }

    /**
     * Strips leading GROUP_ or GROUP case-insensitively, up to four rounds, stopping early once no
     * prefix remains, and lowercases the result. Example: "group_GROUP_7" becomes "GROUP_7", then
     * "7", then stops.
     */
    private fun normalizeGroupId(rawId: String): String {
        var value = rawId.trim()
        if (value.isBlank()) {
            return ""
        }

        // Strips at most four nested group prefixes.
        repeat(4) {
            val next = when {
                value.startsWith("GROUP_", ignoreCase = true) ->
                    value.substring(6).trim()

                value.startsWith("GROUP", ignoreCase = true) ->
                    value.substring(5).trimStart(*charArrayOf()).trim()

                value.startsWith("group_", ignoreCase = true) ->
                    value.substring(6).trim()

                value.startsWith("group", ignoreCase = true) ->
                    value.substring(5).trimStart(*charArrayOf()).trim()

                else -> value
            }
            if (next == value) {
                return value.lowercase(Locale.ROOT)
            }
            value = next
        }

        return value.lowercase(Locale.ROOT)
    }

    /**
     * An id match is checked first. A name match counts only for entries whose type is "agent" or
     * ends in "_agent".
     */
    private data class TeamLobsterMatcher(
        val ids: Set<String>,
        val agentNames: Set<String>
    ) {
        fun isEmpty(): Boolean {
            return ids.isEmpty() && agentNames.isEmpty()
        }

        fun matches(
            id: String,
            botId: String,
            name: String,
            lobsterType: String
        ): Boolean {
            return buildIdAliases(id, botId).any { alias ->
                alias.isNotBlank() && ids.contains(alias)
            } || run {
                val isAgent = lobsterType.trim().lowercase(Locale.ROOT).let { type ->
                    type == "agent" || type.endsWith("_agent")
                }
                isAgent && agentNames.contains(normalizeName(name))
            }
        }
    }

    /**
     * The groupKey is carried along, but isNewerPublicTeamCandidate compares only strength,
     * freshness and index.
     */
    private data class PublicTeamCandidate(
        val team: Team,
        val index: Int,
        val freshness: Long,
        val groupKey: String,
        val groupMatchStrength: Int
    )

    private data class TeamGroupMatch(
        val group: GroupInfo,
        val strength: Int
    )

    /**
     * A match on the linked group id outranks a match on the group name when candidates are
     * compared.
     */
    private const val GROUP_ID_MATCH_STRENGTH = 2
    private const val GROUP_NAME_MATCH_STRENGTH = 1
}
