package com.peldavo.claw.pages.conversationsearch.viewmodel

import com.peldavo.claw.common.network.api.UserSearchResult
import com.peldavo.claw.common.util.PinyinSearchMatcher
import com.peldavo.claw.pages.friends.model.Friend

private const val MAX_MESSAGE_SEARCH_CONVERSATIONS = 40
private const val MAX_MESSAGE_GROUP_RESULTS = 30
private const val MESSAGE_SEARCH_PARALLELISM = 6
private const val LOCAL_MESSAGE_SEARCH_PARALLELISM = 4
private const val MAX_LOCAL_CACHE_MESSAGE_SEARCH_CONVERSATIONS = 20
private const val MAX_LOCAL_IM_MESSAGE_SEARCH_CONVERSATIONS = 10

private const val REMOTE_MESSAGE_SEARCH_TIMEOUT_MS = 4_500L
private const val LOCAL_CACHE_STAGE_TIMEOUT_MS = 180L
private const val LOCAL_IM_STAGE_TIMEOUT_MS = 800L
private const val LOCAL_CACHE_HISTORY_SCAN_LIMIT = 60
private const val LOCAL_IM_HISTORY_SCAN_LIMIT = 40

private const val SEARCH_CACHE_MAX_ENTRIES = 30
private const val SEARCH_CACHE_TTL_MS = 30_000L

private fun filterContacts(
    friends: List<Friend>,
    keyword: String
): List<Friend> {
    // A keyword that is blank after trimming matches nothing rather than every friend.
    val normalizedKeyword = keyword.trim()
    if (normalizedKeyword.isBlank()) {
        return emptyList()
    }
    // Duplicates by userId keep their first occurrence; results sort by the first non-blank of
    // remark, nickname, userCode, userId.
    return friends
        .asSequence()
        .filter { friend ->
            PinyinSearchMatcher.matchesAny(
                normalizedKeyword,
                friend.userId,
                friend.userCode,
                friend.nickname,
                friend.remark
            )
        }
        .distinctBy { it.userId }
        .sortedBy { it.remark.ifBlank { it.nickname.ifBlank { it.userCode.ifBlank { it.userId } } } }
        .toList()
}

private fun buildAddFriendHintKeyword(
    keyword: String,
    friends: List<Friend>,
    remoteSearch: UserSearchResult?
): String? {
    val exactKeyword = keyword.trim()
    if (exactKeyword.isBlank()) return null
    // An exact userId or userCode match, ignoring case, means the person is already listed, so no
    // hint.
    if (friends.any {
            it.userId.equals(exactKeyword, ignoreCase = true) ||
                it.userCode.equals(exactKeyword, ignoreCase = true)
        }
    ) {
        return null
    }

    // With no remote result the relation is empty and falls through to the checks below.
    val relation = remoteSearch?.relation?.trim()?.lowercase().orEmpty()
    if (relation == "friend" || relation == "pending" || relation == "self" || relation == "pending_sent") {
        return null
    }

    // A remote hit carrying a user id is enough, whatever the keyword's shape.
    val hasExactUserTarget = remoteSearch?.userId?.isBlank() == false
    if (hasExactUserTarget) {
        return exactKeyword
    }

    // Only suggest adding a friend for keywords shaped like a mobile number or a user code.
    val mobile = Regex("^1\\d{10}$")
    // 6 to 20 ASCII letters or digits; a 5-character keyword gets no hint.
    val userCode = Regex("^[A-Za-z0-9]{6,20}$")
    return if (mobile.matches(exactKeyword) || userCode.matches(exactKeyword)) {
        exactKeyword
    } else {
        null
    }
}
