/*
 * Immutable invite row that bundles contact and user fields with an AddFriendRelationState and
 * section and sort keys; equality is structural.
 */
package com.peldavo.claw.pages.friendphone.viewmodel

import com.peldavo.claw.pages.friendadd.viewmodel.AddFriendRelationState

data class PhoneContactInviteItem(
    val displayName: String,
    val phone: String,
    val userId: String,
    val avatar: String,
    val subtitle: String,
    val relationState: AddFriendRelationState,
    val sectionTag: String,
    val sortKey: String
)
