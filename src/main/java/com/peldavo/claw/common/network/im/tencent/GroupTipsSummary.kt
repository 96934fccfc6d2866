/*
 * Group tip text with an optional event type; when omitted, the event type is null and hidden is
 * false.
 */
package com.peldavo.claw.common.network.im.tencent

import com.peldavo.claw.pages.chat.model.SystemEventType

internal data class GroupTipsSummary(
    val text: String,
    val eventType: SystemEventType? = null,
    val hidden: Boolean = false
)
