/*
 * Builds the local system message that shows a group's access notice in chat, and converts
 * GroupAccessSyncEvent to and from the JSON that GroupAccessSync stores.
 */
@file:JvmName("GroupAccessSyncKt")

package com.peldavo.claw.pages.chat.model

import org.json.JSONObject

/**
 * Every notice built here shares this id and sender, and both must match for
 * isLocalGroupAccessStatusNotice to return true.
 */
private const val LOCAL_GROUP_ACCESS_STATUS_NOTICE_MESSAGE_ID = "local_group_access_status_notice"
private const val LOCAL_GROUP_ACCESS_STATUS_NOTICE_SENDER_USER_ID = "__local_group_access_status_notice__"

fun Message.isLocalGroupAccessStatusNotice(): Boolean {
    return id == LOCAL_GROUP_ACCESS_STATUS_NOTICE_MESSAGE_ID &&
        senderUserId == LOCAL_GROUP_ACCESS_STATUS_NOTICE_SENDER_USER_ID
}

fun buildLocalGroupAccessStatusNoticeMessage(
    conversationId: String,
    content: String,
    timestamp: Long
): Message {
    return Message(
        id = LOCAL_GROUP_ACCESS_STATUS_NOTICE_MESSAGE_ID,
        conversationId = conversationId,
        content = content,
        sender = MessageSenderType.CLAW,
        timestamp = timestamp,
        status = MessageStatus.SENT,
        type = MessageType.SYSTEM,
        senderUserId = LOCAL_GROUP_ACCESS_STATUS_NOTICE_SENDER_USER_ID
    )
}

/**
 * Stores the state by its enum name, which the parser reads back with valueOf.
 */
internal fun GroupAccessSyncEvent.toJson(): String {
    return JSONObject()
        .put("conversationId", conversationId)
        .put("accessState", accessState.name)
        .put("noticeText", noticeText)
        .put("timestamp", timestamp)
        .toString()
}

// Returns null for unparsable JSON or events missing an id, notice text or a positive timestamp.
internal fun String.toGroupAccessSyncEvent(): GroupAccessSyncEvent? {
    return runCatching {
        val root = JSONObject(this)
        // An unknown or missing state makes valueOf throw, which runCatching turns into null; a
        // missing timestamp reads as 0 and is then rejected.
        GroupAccessSyncEvent(
            conversationId = root.optString("conversationId").trim(),
            accessState = GroupAccessState.valueOf(root.optString("accessState").trim().uppercase()),
            noticeText = root.optString("noticeText").trim(),
            timestamp = root.optLong("timestamp")
        )
    }.getOrNull()
        ?.takeIf { it.conversationId.isNotBlank() && it.noticeText.isNotBlank() && it.timestamp > 0L }
}
