package com.peldavo.claw.pages.teamdetail.view

/**
 * Pairs a progress text with a flag; private, so only this file uses it.
 */
private data class TeamWorkProgressEntry(
    val content: String,
    val current: Boolean
)
