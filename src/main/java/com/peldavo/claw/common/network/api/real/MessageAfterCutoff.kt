package com.peldavo.claw.common.network.api.real

import com.peldavo.claw.pages.chat.model.Message

/**
 * 聊天：仅保留清空记录截止时间之后的消息；截止时间不大于 0 时全部保留。
 */
private fun messageAfterCutoff(clearCutoff: Long): (Message) -> Boolean = { message ->
    clearCutoff <= 0L || message.timestamp > clearCutoff
}
