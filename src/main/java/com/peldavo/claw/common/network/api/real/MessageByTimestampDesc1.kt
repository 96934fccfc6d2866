/*
 * Defines a comparator that sorts chat messages newest first by timestamp.
 */
package com.peldavo.claw.common.network.api.real

import com.peldavo.claw.pages.chat.model.Message

private val MESSAGE_BY_TIMESTAMP_DESC = Comparator<Message> { a, b ->
    // 降序：新的时间排前
    compareValues(b.timestamp, a.timestamp)
}
