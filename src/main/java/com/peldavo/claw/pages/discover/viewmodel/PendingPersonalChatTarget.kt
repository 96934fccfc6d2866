/*
 * Personal chat destination, with an optional first prompt, that DiscoverViewModel queues once for
 * the UI to open.
 */
package com.peldavo.claw.pages.discover.viewmodel

data class PendingPersonalChatTarget(
    val clawId: String,
    val clawName: String,
    val avatar: String = "",
    val prompt: String = "",
    val publicAgentId: Int = 0,
    val pipelineId: String = "",
    val lobsterStatus: String = "",
)
