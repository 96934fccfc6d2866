/*
 * Group invite details; every field except name defaults to empty.
 */
package com.peldavo.claw.common.network.api

data class GroupInviteInfo(
    val name: String,
    val avatar: String = "",
    val inviterName: String = "",
    val inviterAvatar: String = ""
)
