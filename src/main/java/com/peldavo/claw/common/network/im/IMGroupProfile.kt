/*
 * Carries an IM group's profile as an immutable value.
 */
package com.peldavo.claw.common.network.im

/**
 * Only groupId and groupName are required; the rest default to empty or zero.
 */
data class IMGroupProfile(
    val groupId: String,
    val groupName: String,
    val ownerUserId: String = "",
    val memberCount: Int = 0,
    val groupFaceUrl: String = "",
    val groupIntroduction: String = ""
)
