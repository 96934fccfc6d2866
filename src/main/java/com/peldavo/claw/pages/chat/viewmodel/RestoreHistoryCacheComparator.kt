/*
 * Builds a comparator that orders messages by ascending timestamp.
 */
package com.peldavo.claw.pages.chat.viewmodel

import com.peldavo.claw.pages.chat.model.Message

internal fun ChatViewModel.restoreHistoryCacheComparator(): Comparator<Message> {
    return compareBy<Message> { it.timestamp }
}
