/*
 * Pairs start and end integer offsets as one immutable value.
 */
package com.peldavo.claw.pages.chat.view

internal data class MentionRange(
    val start: Int,
    val end: Int
)
