/*
 * Immutable reference to a quoted message, holding its id, its sender's user id and preview text.
 */
package com.peldavo.claw.common.network.im.tencent

internal data class QuoteMeta(
    val messageId: String,
    val senderUserId: String,
    val preview: String
)
