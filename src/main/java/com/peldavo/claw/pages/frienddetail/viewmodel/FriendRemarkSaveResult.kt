/*
 * Pairs a nullable Friend with a set of alias strings; aliases default to an empty set when
 * omitted.
 */
package com.peldavo.claw.pages.frienddetail.viewmodel

import com.peldavo.claw.pages.friends.model.Friend

internal data class FriendRemarkSaveResult(
    val friend: Friend?,
    val aliases: Set<String> = emptySet()
)
