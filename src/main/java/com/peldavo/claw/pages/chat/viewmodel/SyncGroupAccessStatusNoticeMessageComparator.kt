package com.peldavo.claw.pages.chat.viewmodel

import com.peldavo.claw.pages.chat.model.Message

private class SyncGroupAccessStatusNoticeMessageComparator : Comparator<Message> {
    override fun compare(lhs: Message, rhs: Message): Int {
        // Ascending by timestamp only; equal timestamps compare as 0.
        return compareValues(lhs.timestamp, rhs.timestamp)
    }
}
