/*
 * Holds one team card's data: id, type and title are required, while the other text, lists and map
 * default to empty.
 */
package com.peldavo.claw.pages.chat.model

data class TeamCardPayload(
    val cardId: String,
    val cardType: String,
    val title: String,
    val subtitle: String = "",
    val description: String = "",
    val agentName: String = "",
    val options: List<TeamCardOption> = emptyList(),
    val switches: List<TeamCardSwitchItem> = emptyList(),
    val hints: List<String> = emptyList(),
    val metadata: Map<String, String> = emptyMap()
)
