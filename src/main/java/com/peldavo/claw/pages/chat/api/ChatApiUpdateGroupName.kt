/*
 * Passes the user, group and new name straight to the shared API service.
 */
package com.peldavo.claw.pages.chat.api

import com.peldavo.claw.common.network.api.ApiProvider

internal suspend fun updateGroupName(
    userId: String,
    groupId: String,
    name: String
) {
    ApiProvider.apiService.updateGroupName(userId, groupId, name)
}
