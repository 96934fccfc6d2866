/*
 * Leaves a group by one call to the shared API service.
 */
package com.peldavo.claw.pages.chat.api

import com.peldavo.claw.common.network.api.ApiProvider

suspend fun leaveGroup(userId: String, groupId: String) {
    ApiProvider.apiService.leaveGroup(userId = userId, groupId = groupId)
}
