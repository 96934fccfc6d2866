/*
 * Passes the user, group and new avatar URL straight to the shared API service call.
 */
package com.peldavo.claw.pages.chat.api

import com.peldavo.claw.common.network.api.ApiProvider

internal suspend fun updateGroupAvatar(
    userId: String,
    groupId: String,
    avatarUrl: String
) {
    ApiProvider.apiService.updateGroupAvatar(userId, groupId, avatarUrl)
}
