/*
 * Passes userId's request to set targetUserId's admin flag in groupId to isAdmin through
 * apiService, and drops any result of the call.
 */
package com.peldavo.claw.pages.chat.api

import com.peldavo.claw.common.network.api.ApiProvider

suspend fun setGroupAdmin(
    userId: String,
    groupId: String,
    targetUserId: String,
    isAdmin: Boolean
) {
    ApiProvider.apiService.setGroupAdmin(
        userId = userId,
        groupId = groupId,
        targetUserId = targetUserId,
        isAdmin = isAdmin
    )
}
