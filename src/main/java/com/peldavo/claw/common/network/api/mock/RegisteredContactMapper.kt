/*
 * Maps a User to a search result only when their phone, after MockApiService applies any stored
 * profile patch, appears in uploadedPhones. Users without a match map to null, and matched users
 * are tagged friend or stranger.
 */
package com.peldavo.claw.common.network.api.mock

import com.peldavo.claw.common.network.api.UserSearchResult
import com.peldavo.claw.pages.login.model.User
import com.peldavo.claw.pages.profile.model.UserProfile

/** User + Phone → UserSearchResult(绑定手机号并匹配联系人) */
internal class RegisteredContactMapper(
    private val uploadedPhones: Set<String>,
    private val friendIds: Set<String>
) : (User) -> UserSearchResult? {
    override fun invoke(user: User): UserSearchResult? {
        val profile = MockApiService.applyProfilePatch(
            user.id,
            UserProfile(
                id = user.id,
                userCode = user.id,
                phone = user.phone,
                nickname = user.nickname,
                avatar = user.avatar
            )
        )
        // The phone is trimmed so that padded values still hit a set of trimmed uploaded phones.
        val phone = profile.phone.trim()
        // 与通讯录中手机号一致即算可添加
        if (!uploadedPhones.contains(phone)) return null
        
        // The id is lowercased before the lookup, so friendIds must hold lowercase ids for a user
        // to count as a friend.
        val contactType = if (friendIds.contains(user.id.lowercase())) "friend" else "stranger"
        // The nickname falls back to the userCode, then to the user id, when blank.
        return UserSearchResult(
            userId = user.id,
            userCode = profile.userCode.ifBlank { user.id },
            nickname = profile.nickname.ifBlank { profile.userCode.ifBlank { user.id } },
            avatar = profile.avatar,
            phone = phone,
            relation = contactType
        )
    }
}
