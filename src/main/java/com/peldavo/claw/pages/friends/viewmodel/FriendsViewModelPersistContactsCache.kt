/*
 * Always writes the contacts JSON for the given user. The groups JSON is written only when it is
 * non-null and non-blank; otherwise no groups write happens.
 */
package com.peldavo.claw.pages.friends.viewmodel

import com.peldavo.claw.common.storage.ApiCacheManager

internal fun FriendsViewModel.persistContactsCache(
    selfUserId: String,
    contactsPayload: String,
    groupsPayload: String?
) {
    ApiCacheManager.saveContactsCache(
        userId = selfUserId,
        cachedJson = contactsPayload
    )
    if (!groupsPayload.isNullOrBlank()) {
        ApiCacheManager.saveContactGroupsCache(
            userId = selfUserId,
            cachedJson = groupsPayload
        )
    }
}
