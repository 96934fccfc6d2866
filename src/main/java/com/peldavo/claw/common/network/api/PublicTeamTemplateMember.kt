/*
 * Holds one member of a public team template; avatar defaults to empty.
 */
package com.peldavo.claw.common.network.api

data class PublicTeamTemplateMember(
    val id: String,
    val name: String,
    val avatar: String = "",
)
