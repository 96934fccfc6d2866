/*
 * Dismisses a group by handing the operator and group ids to ApiProvider.apiService.
 */
package com.peldavo.claw.pages.chat.api

import com.peldavo.claw.common.network.api.ApiProvider

internal suspend fun chatApiDismissGroup(operatorId: String, groupId: String) {
    ApiProvider.apiService.dismissGroup(operatorId, groupId)
}
