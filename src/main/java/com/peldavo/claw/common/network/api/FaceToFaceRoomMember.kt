/*
 * Describes one room member; nickname and avatar default to empty strings.
 */
package com.peldavo.claw.common.network.api

data class FaceToFaceRoomMember(
    val userId: String,
    val nickname: String = "",
    val avatar: String = ""
)
