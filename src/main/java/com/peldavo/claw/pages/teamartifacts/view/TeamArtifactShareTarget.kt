/*
 * Pairs a conversation with a key, a title and a subtitle to describe one share destination.
 */
package com.peldavo.claw.pages.teamartifacts.view

import com.peldavo.claw.pages.conversationlist.model.Conversation

internal data class TeamArtifactShareTarget(
    val key: String,
    val conversation: Conversation,
    val title: String,
    val subtitle: String,
)
