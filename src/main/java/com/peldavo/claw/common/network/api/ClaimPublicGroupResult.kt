/*
 * Holds a claimed group's ids, name and status; only groupId and groupName lack defaults.
 */
package com.peldavo.claw.common.network.api

data class ClaimPublicGroupResult(
    val groupId: String,
    val groupName: String,
    val publicGroupId: String = "",
    val alreadyClaimed: Boolean = false,
    val groupStatus: String = "",
    val imGroupId: String = ""
)
