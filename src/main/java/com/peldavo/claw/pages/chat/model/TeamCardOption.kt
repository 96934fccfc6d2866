/*
 * One selectable option whose value defaults to its label when omitted.
 */
package com.peldavo.claw.pages.chat.model

data class TeamCardOption(
    val id: String,
    val label: String,
    val value: String = label,
    val selected: Boolean = false,
)
