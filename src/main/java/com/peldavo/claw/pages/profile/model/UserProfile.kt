/*
 * User profile; optional text fields default to empty, and userIdChangesRemaining defaults to 4.
 */
package com.peldavo.claw.pages.profile.model

data class UserProfile(
    val id: String,
    val userCode: String = "",
    val phone: String,
    val nickname: String = "",
    val avatar: String = "",
    val email: String = "",
    val userIdChangesRemaining: Int = 4,
)
