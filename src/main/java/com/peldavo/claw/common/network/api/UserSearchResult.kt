/*
 * Only userId is required; the other text fields default to empty and relation defaults to
 * stranger.
 */
package com.peldavo.claw.common.network.api

data class UserSearchResult(
    val userId: String,
    val userCode: String = "",
    val nickname: String = "",
    val avatar: String = "",
    val phone: String = "",
    val relation: String = "stranger",
)
