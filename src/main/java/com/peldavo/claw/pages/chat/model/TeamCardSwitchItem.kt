/*
 * Describes one named toggle on a team card, off by default.
 */
package com.peldavo.claw.pages.chat.model

data class TeamCardSwitchItem(
    val id: String,
    val title: String,
    val enabled: Boolean = false
)
