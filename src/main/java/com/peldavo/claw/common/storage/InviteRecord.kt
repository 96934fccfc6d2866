/*
 * Holds one invite's fields as strings, with acceptedAt defaulting to empty when not supplied.
 */
package com.peldavo.claw.common.storage

data class InviteRecord(
    val id: String,
    val inviteCode: String,
    val inviteeNickname: String,
    val inviteeAvatar: String,
    val status: String,
    val createdAt: String,
    val acceptedAt: String = ""
)
