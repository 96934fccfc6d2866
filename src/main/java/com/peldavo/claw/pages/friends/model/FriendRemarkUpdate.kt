/*
 * Immutable record of a friend's resolved display name, avatar and alternative ids.
 */
package com.peldavo.claw.pages.friends.model

data class FriendRemarkUpdate(
    val userId: String,
    val displayName: String,
    val avatar: String,
    val aliases: Set<String> = emptySet()
)
