package com.peldavo.claw.common.network.api.real

import com.peldavo.claw.pages.conversationlist.model.Conversation

/**
 * 会话搜索：先置顶(true)、再非置顶；同组内由 [conversationThenByLastMessageDesc] 细排。
 */
private val CONVERSATION_PINNED_FIRST = Comparator<Conversation> { a, b ->
    compareValues(b.isPinned, a.isPinned)
}
