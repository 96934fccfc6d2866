package com.peldavo.claw.pages.facetofacegroup.viewmodel

import com.peldavo.claw.common.network.api.FaceToFaceRoomMember
import com.peldavo.claw.common.network.api.UserSearchResult
import com.peldavo.claw.common.network.im.IMUserProfile
import com.peldavo.claw.common.util.DisplayNameResolver
import com.peldavo.claw.pages.profile.model.UserProfile

private fun FaceToFaceRoomMember.mergeProfile(profile: FaceToFaceRoomMember?): FaceToFaceRoomMember {
    // A missing profile leaves the member unchanged.
    if (profile == null) return this
    return copy(
        nickname = firstNonBlank(
            nickname.takeIf { isUsefulFaceToFaceName(it, userId) }.orEmpty(),
            profile.nickname.takeIf { isUsefulFaceToFaceName(it, profile.userId) }.orEmpty(),
            nickname,
            profile.nickname
        ),
        avatar = firstNonBlank(avatar, profile.avatar)
    )
}

private fun FaceToFaceRoomMember.needsRemoteProfile(): Boolean {
    // A fetch is needed when the name is blank or just the id, or the avatar is blank.
    return !isUsefulFaceToFaceName(nickname, userId) || avatar.trim().isBlank()
}

private fun UserProfile.toFaceToFaceRoomMember(fallbackUserId: String): FaceToFaceRoomMember {
    val normalizedUserId = id.trim().ifBlank { fallbackUserId.trim() }
    // Falls back nickname, userCode, then id, so it is blank only when both ids are.
    val name = nickname.trim().ifBlank { userCode.trim() }.ifBlank { normalizedUserId }
    return FaceToFaceRoomMember(
        userId = normalizedUserId,
        nickname = name,
        avatar = avatar.trim()
    )
}

private fun UserProfile.matchesFaceToFaceMember(targetUserId: String): Boolean {
    return DisplayNameResolver.sameLogicalUserId(id, targetUserId) ||
        DisplayNameResolver.sameLogicalUserId(userCode, targetUserId)
}

private fun IMUserProfile.toFaceToFaceRoomMember(fallbackUserId: String): FaceToFaceRoomMember {
    val normalizedUserId = userId.trim().ifBlank { fallbackUserId.trim() }
    // With no userCode, a blank nickname falls straight to the id.
    val name = nickname.trim().ifBlank { normalizedUserId }
    return FaceToFaceRoomMember(
        userId = normalizedUserId,
        nickname = name,
        avatar = avatar.trim()
    )
}

private fun IMUserProfile.matchesFaceToFaceMember(targetUserId: String): Boolean {
    return DisplayNameResolver.sameLogicalUserId(userId, targetUserId)
}

private fun UserSearchResult.toFaceToFaceRoomMember(fallbackUserId: String): FaceToFaceRoomMember {
    val normalizedUserId = userId.trim().ifBlank { fallbackUserId.trim() }
    val name = nickname.trim().ifBlank { userCode.trim() }.ifBlank { normalizedUserId }
    return FaceToFaceRoomMember(
        userId = normalizedUserId,
        nickname = name,
        avatar = avatar.trim()
    )
}

private fun UserSearchResult.matchesFaceToFaceMember(targetUserId: String): Boolean {
    return DisplayNameResolver.sameLogicalUserId(userId, targetUserId) ||
        DisplayNameResolver.sameLogicalUserId(userCode, targetUserId)
}

// A name is only useful when it is non-blank and not just the user id itself.
private fun isUsefulFaceToFaceName(name: String, userId: String): Boolean {
    val trimmed = name.trim()
    if (trimmed.isBlank()) return false
    val normalizedUserId = userId.trim()
    // With no id to compare against, any non-blank name counts.
    if (normalizedUserId.isBlank()) return true
    return !DisplayNameResolver.sameLogicalUserId(trimmed, normalizedUserId)
}

private fun memberProfileCacheKey(userId: String): String {
    // Lowercased so ids that differ only in case share one cache entry.
    return DisplayNameResolver.normalizeUserId(userId).lowercase()
}

private fun firstNonBlank(vararg values: String): String {
    // Values are trimmed; when all are blank the result is an empty string.
    return values.firstNotNullOfOrNull { value ->
        value.trim().takeIf { it.isNotBlank() }
    }.orEmpty()
}
