/*
 * Orders messages oldest first by timestamp; equal times keep their order in a stable sort.
 */
package com.peldavo.claw.pages.chat.viewmodel

import com.peldavo.claw.pages.chat.model.Message

internal class SyncGroupAccessStatusNoticeMessageComparator : Comparator<Message> {
    override fun compare(lhs: Message, rhs: Message): Int {
        return compareValues(lhs.timestamp, rhs.timestamp)
    }
}
