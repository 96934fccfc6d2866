/*
 * Removes a user from a group on behalf of an operator via the shared API service.
 */
package com.peldavo.claw.pages.chat.api

import com.peldavo.claw.common.network.api.ApiProvider

suspend fun removeGroupMember(operatorId: String, groupId: String, userId: String) {
    ApiProvider.apiService.removeGroupMember(operatorId = operatorId, groupId = groupId, userId = userId)
}
