package com.peldavo.claw.pages.frienddetail.viewmodel

import com.peldavo.claw.common.chat.MainAgentSupport
import com.peldavo.claw.common.util.DisplayNameResolver
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.adoptclaw.model.ClawProfile
import com.peldavo.claw.pages.conversationlist.model.GroupMember
import com.peldavo.claw.pages.friends.model.Friend
import com.peldavo.claw.pages.friends.model.FriendRemarkSync
import com.peldavo.claw.pages.friends.model.FriendRemarkUpdate

internal fun resolveRemarkInput(
    friend: Friend?,
    relation: FriendDetailRelation
): String {
    // A non-blank remark always wins. The nickname is only a fallback for lobster entries or
    // lobster relations. Everyone else gets an empty string.
    if (friend == null) return ""
    val remark = friend.remark.trim()
    if (remark.isNotEmpty()) return remark
    return if (
        friend.isLobsterEntry() ||
        relation == FriendDetailRelation.OWN_LOBSTER ||
        relation == FriendDetailRelation.OTHER_LOBSTER
    ) {
        friend.nickname.trim()
    } else {
        ""
    }
}

internal fun buildLobsterRemarkAliases(
    targetId: String,
    profile: ClawProfile?
): Set<String> {
    val aliases = linkedSetOf<String>()
    fun add(value: String) {
        val trimmed = value.trim()
        if (trimmed.isBlank()) return
        aliases += trimmed
        // Each non-blank id adds its trimmed form, plus the bare id and its prefixed variants.
        val normalized = normalizeLobsterId(trimmed)
        if (normalized.isBlank()) return
        aliases += normalized
        aliases += "lobster_$normalized"
        aliases += "bot_$normalized"
        aliases += "claw_$normalized"
        aliases += "C2C$normalized"
        aliases += "C2C_$normalized"
    }
    add(targetId)
    add(profile?.id.orEmpty())
    add(profile?.botId.orEmpty())
    return aliases
}

/**
 * Unlike the lobster aliases, this set also adds a "user_" form and the DisplayNameResolver form.
 * It keeps insertion order.
 */
private fun buildRemarkIdentityCandidates(vararg values: String): Set<String> {
    val candidates = linkedSetOf<String>()
    fun add(value: String) {
        val trimmed = value.trim()
        if (trimmed.isBlank()) return
        candidates += trimmed
        val lookup = normalizeLookupId(trimmed)
        if (lookup.isNotBlank()) {
            candidates += lookup
        }
        val normalizedLobster = normalizeLobsterId(trimmed)
        if (normalizedLobster.isNotBlank()) {
            candidates += normalizedLobster
            candidates += "user_$normalizedLobster"
            candidates += "lobster_$normalizedLobster"
            candidates += "bot_$normalizedLobster"
            candidates += "claw_$normalizedLobster"
            candidates += "C2C$normalizedLobster"
            candidates += "C2C_$normalizedLobster"
        }
    }

    values.forEach(::add)
    return candidates
}

internal fun latestRemarkUpdateForTarget(targetId: String): FriendRemarkUpdate? {
    val targetCandidates = buildRemarkIdentityCandidates(targetId)
    // Scans from the end of recent(), so the last-recorded matching update wins. Both sides are
    // expanded, so target "42" matches an update whose userId is "lobster_42".
    return FriendRemarkSync.recent()
        .asReversed()
        .firstOrNull { update ->
            val updateCandidates = buildRemarkIdentityCandidates(
                update.userId,
                *update.aliases.toTypedArray()
            )
            targetCandidates.any { candidate ->
                updateCandidates.any { aliasCandidate ->
                    aliasCandidate.equals(candidate, ignoreCase = true)
                }
            }
        }
}

internal fun looksLikeLobsterFromPrefill(
    prefillUserType: String,
    targetId: String
): Boolean {
    val normalizedType = prefillUserType.trim().lowercase()
    if (
        normalizedType.contains("lobster") ||
        normalizedType.contains("claw") ||
        normalizedType.contains("bot")
    ) {
        return true
    }
    val normalizedTarget = targetId.trim().lowercase()
    return normalizedTarget.startsWith("lobster_") ||
        normalizedTarget.startsWith("claw_") ||
        normalizedTarget.startsWith("bot_")
}

internal fun normalizeLookupId(
    value: String
): String = DisplayNameResolver.normalizeUserId(value.trim())

internal fun findGroupMemberByUserId(
    members: List<GroupMember>,
    userId: String
): GroupMember? {
    val target = normalizeLookupId(userId)
    // Returns null for a blank id, so it never matches a member whose id is also blank.
    if (target.isBlank()) return null
    return members.firstOrNull { normalizeLookupId(it.userId).equals(target, ignoreCase = true) }
}

internal fun isLikelyLobster(
    userType: String,
    userId: String,
    ownLobsterIds: Set<String>
): Boolean {
    val normalizedType = userType.trim().lowercase()
    // These userId prefix checks are case-sensitive, unlike isLobsterEntry.
    if (
        normalizedType.contains("lobster") ||
        normalizedType.contains("claw") ||
        normalizedType.contains("bot") ||
        userId.startsWith("lobster_") ||
        userId.startsWith("claw_") ||
        userId.startsWith("bot_")
    ) {
        return true
    }
    val normalizedUserId = normalizeLobsterId(userId)
    // Equality after normalization is exact and case-sensitive.
    return ownLobsterIds.any { normalizeLobsterId(it) == normalizedUserId }
}

// Strips a known id prefix (C2C, lobster_, claw_, bot_, user_) to get the bare lobster id.
internal fun normalizeLobsterId(
    raw: String
): String {
    val trimmed = raw.trim()
    if (trimmed.isBlank()) return ""
    return when {
        // Recurses so a second prefix is also stripped, and trimStart covers both "C2C" and
        // "C2C_": "C2C_lobster_42" becomes "42". Other prefixes are stripped once only, so
        // "lobster_bot_7" becomes "bot_7".
        trimmed.startsWith("C2C", ignoreCase = true) -> normalizeLobsterId(trimmed.substring(3).trimStart('_'))
        trimmed.startsWith("c2c_", ignoreCase = true) -> normalizeLobsterId(trimmed.substring(4))
        trimmed.startsWith("lobster_", ignoreCase = true) -> trimmed.substring(8)
        trimmed.startsWith("claw_", ignoreCase = true) -> trimmed.substring(5)
        trimmed.startsWith("bot_", ignoreCase = true) -> trimmed.substring(4)
        trimmed.startsWith("user_", ignoreCase = true) -> trimmed.substring(5)
        else -> trimmed
    }.trim()
}

internal fun isSameLobsterTarget(
    profile: ClawProfile,
    targetId: String
): Boolean {
    val normalizedTarget = normalizeLobsterId(targetId)
    // A blank target never matches. Blank profile ids are skipped, so two empty ids never count as
    // the same lobster.
    if (normalizedTarget.isBlank()) return false
    val profileId = normalizeLobsterId(profile.id)
    if (profileId.isNotBlank() && profileId.equals(normalizedTarget, ignoreCase = true)) {
        return true
    }
    val botId = normalizeLobsterId(profile.botId)
    return botId.isNotBlank() && botId.equals(normalizedTarget, ignoreCase = true)
}

internal fun buildLobsterDeleteCandidates(
    value: String,
    matchedProfile: ClawProfile?
): Set<String> {
    val candidates = linkedSetOf<String>()
    // Profile ids go in before the raw value, so the ordered set lists them first.
    listOf(matchedProfile?.id.orEmpty(), matchedProfile?.botId.orEmpty(), value).forEach { raw ->
        val trimmed = raw.trim()
        if (trimmed.isBlank()) return@forEach
        candidates += trimmed
        val normalized = normalizeLobsterId(trimmed)
        if (normalized.isNotBlank()) {
            candidates += normalized
            candidates += "lobster_$normalized"
        }
    }
    return candidates
}

internal fun syncMainAgentCache(
    lobsters: List<ClawProfile>
) {
    val selectedLobster = MainAgentSupport.selectMainAgent(lobsters) ?: return
    // Nothing is cached unless the selected agent's type contains "main". A null selection returns
    // early.
    if (selectedLobster.lobsterType.trim().contains("main", ignoreCase = true)) {
        AuthState.saveClawProfile(selectedLobster.id, selectedLobster.name)
        AuthState.saveMainAgentStatus(selectedLobster.status)
    }
}

internal fun Friend.isLobsterEntry(): Boolean {
    val normalizedType = userType.trim().lowercase()
    return normalizedType.contains("lobster") ||
        normalizedType.contains("claw") ||
        normalizedType.contains("bot") ||
        userId.startsWith("lobster_", ignoreCase = true) ||
        userId.startsWith("claw_", ignoreCase = true) ||
        userId.startsWith("bot_", ignoreCase = true)
}

internal fun Friend.isMainLobsterEntry(): Boolean {
    return userType.trim().contains("main", ignoreCase = true) ||
        lobsterType.trim().contains("main", ignoreCase = true)
}
