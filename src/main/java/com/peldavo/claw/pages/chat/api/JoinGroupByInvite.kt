/*
 * Joins a group via an inviter through the shared API service and returns the join result.
 */
package com.peldavo.claw.pages.chat.api

import com.peldavo.claw.common.network.api.ApiProvider
import com.peldavo.claw.common.network.api.GroupInviteJoinResult

suspend fun joinGroupByInvite(groupId: String, inviterId: String): GroupInviteJoinResult =
    ApiProvider.apiService.joinGroupByInvite(groupId = groupId, inviterId = inviterId)
