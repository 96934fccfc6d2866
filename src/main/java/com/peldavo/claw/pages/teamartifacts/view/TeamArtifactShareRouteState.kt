/*
 * Holds share route data: a title, a payload, an optional picker title, and an open-after-send
 * flag defaulting to false.
 */
package com.peldavo.claw.pages.teamartifacts.view

data class TeamArtifactShareRouteState(
    val title: String,
    val payloadContent: String,
    val pickerTitle: String = "",
    val openTargetConversationAfterSend: Boolean = false,
)
