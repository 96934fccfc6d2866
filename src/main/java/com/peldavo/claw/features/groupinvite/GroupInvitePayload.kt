/*
 * Holds a group invite's identifiers; the invite id defaults to the inviter id.
 */
package com.peldavo.claw.features.groupinvite

data class GroupInvitePayload(
  val groupId: String,
  val inviterId: String,
  val inviteId: String = inviterId,
)
