/*
 * Sends userId's new announcement text for groupId to apiService; whatever the call returns is
 * dropped, so the function returns Unit.
 */
package com.peldavo.claw.pages.chat.api

import com.peldavo.claw.common.network.api.ApiProvider

suspend fun updateGroupAnnouncement(
    userId: String,
    groupId: String,
    announcement: String
) {
    ApiProvider.apiService.updateGroupAnnouncement(
        userId = userId,
        groupId = groupId,
        announcement = announcement
    )
}
