package com.peldavo.claw.pages.teamdetail.view

/**
 * Pairs a progress text with a flag (current or completed) for the work progress sheet.
 */
internal data class TeamWorkProgressEntry(
    val content: String,
    val current: Boolean
)
