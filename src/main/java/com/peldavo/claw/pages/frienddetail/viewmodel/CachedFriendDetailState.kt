/*
 * Snapshot of a loaded friend detail view, with its relation and admin flags, plus a cachedAt
 * value.
 */
package com.peldavo.claw.pages.frienddetail.viewmodel

import com.peldavo.claw.pages.friends.model.Friend

internal data class CachedFriendDetailState(
    val friend: Friend?,
    val relation: FriendDetailRelation,
    val canToggleAdmin: Boolean,
    val targetIsAdmin: Boolean,
    val cachedAt: Long,
)
