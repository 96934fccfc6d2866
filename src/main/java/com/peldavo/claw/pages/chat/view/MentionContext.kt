/*
 * Holds start and end offsets together with a query string.
 */
package com.peldavo.claw.pages.chat.view

internal data class MentionContext(
    val start: Int,
    val end: Int,
    val query: String
)
