/*
 * Immutable friend account record; defaulted fields may be omitted when it is built, and isFriend
 * stays true unless set.
 */
package com.peldavo.claw.pages.friends.model

data class Friend(
    val id: String,
    val userId: String,
    val userCode: String = "",
    val nickname: String,
    val avatar: String,
    val userType: String = "",
    val lobsterType: String = "",
    val lobsterStatus: String = "",
    val publicAgentId: Int? = null,
    val isShareable: Boolean? = null,
    val remark: String = "",
    val isFriend: Boolean = true
)
