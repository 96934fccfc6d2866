package com.peldavo.claw.common.network.api.real

import com.peldavo.claw.pages.chat.model.Message

// 降序：新的时间排前
private val MESSAGE_BY_TIMESTAMP_DESC2 = Comparator<Message> { a, b ->
    compareValues(b.timestamp, a.timestamp)
}
