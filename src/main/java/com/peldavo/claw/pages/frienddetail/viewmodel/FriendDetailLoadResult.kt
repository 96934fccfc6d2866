/*
 * Outcome of loading a friend detail: the friend if one was found, its relation and the admin
 * flags.
 */
package com.peldavo.claw.pages.frienddetail.viewmodel

import com.peldavo.claw.pages.friends.model.Friend

internal data class FriendDetailLoadResult(
    val friend: Friend?,
    val relation: FriendDetailRelation,
    val canToggleAdmin: Boolean,
    val targetIsAdmin: Boolean,
)
