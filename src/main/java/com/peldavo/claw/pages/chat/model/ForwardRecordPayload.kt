/*
 * Titled list of forwarded records, empty unless items are given.
 */
package com.peldavo.claw.pages.chat.model

data class ForwardRecordPayload(
    val title: String,
    val items: List<ForwardRecordPayloadItem> = emptyList(),
)
