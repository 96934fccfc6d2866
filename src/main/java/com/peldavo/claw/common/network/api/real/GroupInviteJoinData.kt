/*
 * Response payload for joining by invite, carrying only a message string.
 */
package com.peldavo.claw.common.network.api.real

data class GroupInviteJoinData(
    val message: String = ""
)
