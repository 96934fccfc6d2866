/*
 * Four optional display strings for an agent, each defaulting to empty.
 */
package com.peldavo.claw.common.network.api

data class PublicAgentIdentity(
    val emoji: String = "",
    val name: String = "",
    val theme: String = "",
    val avatar: String = ""
)
