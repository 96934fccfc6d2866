/*
 * Status row linking a lobster to a bot, release and server status.
 */
package com.peldavo.claw.common.network.api

data class LobsterClawStatusItem(
    val lobsterId: String,
    val botId: String,
    val lobsterType: String,
    val serverStatus: String,
    val isClaw: Boolean,
    val releaseName: String
)
