/*
 * Group member record: user id, with nickname and avatar URL defaulting empty.
 */
package com.peldavo.claw.common.network.im

data class IMGroupMemberProfile(
    val userId: String,
    val nickName: String = "",
    val faceUrl: String = "",
)
