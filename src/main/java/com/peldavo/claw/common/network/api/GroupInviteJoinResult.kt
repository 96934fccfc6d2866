/*
 * Result of joining a group by invite: a message, empty by default.
 */
package com.peldavo.claw.common.network.api

data class GroupInviteJoinResult(
    val message: String = ""
)
