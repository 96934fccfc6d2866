/*
 * Holds a user profile, optional token statistics and invite data together in one read-only value.
 */
package com.peldavo.claw.pages.profile.viewmodel

import com.peldavo.claw.pages.profile.model.InviteDetails
import com.peldavo.claw.pages.profile.model.InviteRecord
import com.peldavo.claw.pages.profile.model.UserProfile
import com.peldavo.claw.pages.recharge.model.TokenStats

/**
 * Only tokenStats may be null; equality and copy cover all six fields.
 */
internal data class ProfileRefreshPayload(
    val profile: UserProfile,
    val tokenStats: TokenStats?,
    val inviteCode: String,
    val inviteLink: String,
    val inviteRecords: List<InviteRecord>,
    val inviteDetails: InviteDetails
)
