/*
 * Bundles one sender's display name, avatar string and lobster flag as a value.
 */
package com.peldavo.claw.pages.chatsearch.viewmodel

internal data class SenderProfile(
    val displayName: String,
    val avatar: String,
    val isLobster: Boolean
)
