package com.peldavo.claw.common.network.api

/**
 * 举报聊天记录中的一段，含多条 [ComplaintMsgBodyItem]。
 */
data class ComplaintChatDataItem(
    val fromAccount: String,
    val nickname: String = "",
    val msgSeq: Long = 0L,
    val msgRandom: Long = 0L,
    val msgTimeStamp: Long = 0L,
    val msgBody: List<ComplaintMsgBodyItem> = emptyList()
)
