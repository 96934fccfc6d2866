package com.peldavo.claw.common.network.api.real

import com.peldavo.claw.R
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.network.api.ApiService
import com.peldavo.claw.common.network.api.SystemNotificationItem
import com.google.gson.JsonElement
import com.google.gson.JsonObject

class RealApiService(
) : ApiService {




    private fun JsonElement.toSystemNotificationItems(): List<SystemNotificationItem> {
        // 系统通知列表响应可能是顶层数组，也可能包在 `items/list/...` 这层包装里，这里统一解包。
        val candidates = when {
            isJsonNull -> emptyList()
            isJsonArray -> asJsonArray.toList()
            isJsonObject -> {
                val body = asJsonObject
                // If any envelope key is present but yields no items, the result is an empty list,
                // so the wrapper object itself is never read as a notification.
                val hasExplicitEnvelope = listOf("items", "list", "notifications", "records", "rows").any { body.has(it) }
                val items = body.arrayField("items")
                    .ifEmpty { body.arrayField("list") }
                    .ifEmpty { body.arrayField("notifications") }
                    .ifEmpty { body.arrayField("records") }
                    .ifEmpty { body.arrayField("rows") }

                when {
                    items.isNotEmpty() -> items
                    hasExplicitEnvelope -> emptyList()
                    else -> {
                        // A single wrapped object becomes a one-item list. Otherwise, the body
                        // itself is the item.
                        val objectItem = body.objectField("notification")
                            .ifEmptyAs(body.objectField("item"))
                            .ifEmptyAs(body.objectField("notice"))
                        when {
                            objectItem.entrySet().isNotEmpty() -> listOf(objectItem)
                            else -> listOf(body)
                        }
                    }
                }
            }

            else -> emptyList()
        }

        // Elements that are not objects, or that have no usable content, are dropped; for a
        // duplicate id, only the first item is kept.
        return candidates.mapNotNull { it.asJsonObjectOrNull()?.toSystemNotificationItem() }
            .distinctBy { it.id }
    }

    private fun JsonObject.toSystemNotificationItem(): SystemNotificationItem? {
        // 系统通知字段名存在多种别名，这里统一吸收后再交给 UI。
        val notificationPayload = objectField("notification")
        val itemPayload = objectField("item")
        // 优先读取 notification，其次 item，两者都为空时读取自身字段。
        val nestedPayload = when {
            notificationPayload.entrySet().isNotEmpty() -> notificationPayload
            itemPayload.entrySet().isNotEmpty() -> itemPayload
            else -> this
        }
        // Every field prefers the nested payload and falls back to the outer object's own keys.
        val explicitId = firstNonBlank(
            nestedPayload.stringField("id", "notification_id", "notificationId", "notice_id", "noticeId"),
            stringField("id", "notification_id", "notificationId", "notice_id", "noticeId"),
        )
        val type = firstNonBlank(
            nestedPayload.stringField("type", "notification_type", "notificationType"),
            stringField("type", "notification_type", "notificationType"),
            "report_result",
        )
        val title = firstNonBlank(
            nestedPayload.stringField("title", "notification_title", "notificationTitle"),
            stringField("title", "notification_title", "notificationTitle"),
        )
        // Nested "status" is checked before the outer processed_status keys. resultText falls back
        // to this value.
        val processedStatus = firstNonBlank(
            nestedPayload.stringField("processed_status", "processedStatus", "process_status"),
            nestedPayload.stringField("status"),
            stringField("processed_status", "processedStatus", "process_status", "status"),
        )
        val resultText = firstNonBlank(
            nestedPayload.stringField("result_text", "resultText", "result", "result_status"),
            stringField("result_text", "resultText", "result", "result_status"),
            processedStatus,
        )
        val remark = firstNonBlank(
            nestedPayload.stringField("remark", "description", "content", "message", "detail"),
            stringField("remark", "description", "content", "message", "detail"),
        )
        // A conversation id stands in for the target name when no name or title is given.
        val targetName = firstNonBlank(
            nestedPayload.stringField("target_name", "targetName", "conversation_title", "conversationTitle"),
            nestedPayload.stringField("conversation_id", "conversationId"),
            stringField("target_name", "targetName", "conversation_title", "conversationTitle", "conversation_id", "conversationId"),
        )
        val reason = firstNonBlank(
            nestedPayload.stringField("reason", "complaint_reason", "report_reason"),
            stringField("reason", "complaint_reason", "report_reason"),
        )
        val epochFallback = normalizeEpochTimestamp(
            nestedPayload.longField("created_at", "createdAt", "timestamp", "time", "notified_at", "notifiedAt")
                ?: longField("created_at", "createdAt", "timestamp", "time", "notified_at", "notifiedAt"),
        )
        // Numeric fields win over string fields. A string parse result of zero or below falls
        // through to the current time.
        val createdAt = epochFallback
            ?: parseEpochMillis(
                firstNonBlank(
                    nestedPayload.stringField("created_at", "createdAt", "notified_at", "notifiedAt", "time"),
                    stringField("created_at", "createdAt", "notified_at", "notifiedAt", "time"),
                ),
            ).takeIf { it > 0L }
            ?: System.currentTimeMillis()
        val processedAtEpoch = normalizeEpochTimestamp(
            nestedPayload.longField("processed_at", "processedAt", "handled_at", "handledAt", "updated_at", "updatedAt")
                ?: longField("processed_at", "processedAt", "handled_at", "handledAt", "updated_at", "updatedAt"),
        )
        // Without any processing time, this reuses createdAt instead of the clock.
        val processedAt = processedAtEpoch
            ?: parseEpochMillis(
                firstNonBlank(
                    nestedPayload.stringField("processed_at", "processedAt", "handled_at", "handledAt", "updated_at", "updatedAt"),
                    stringField("processed_at", "processedAt", "handled_at", "handledAt", "updated_at", "updatedAt"),
                ),
            ).takeIf { it > 0L }
            ?: createdAt
        // Unread is decided by the first source found: a boolean, then numeric read_status where 0
        // means unread, then text. Only "unread", "0" or "false", in any case, mean unread; any
        // other text means read.
        val unreadFlag = nestedPayload.boolField("unread", "is_unread", "isUnread")
            ?: boolField("unread", "is_unread", "isUnread")
            ?: nestedPayload.longField("read_status", "readStatus")?.let { it == 0L }
            ?: longField("read_status", "readStatus")?.let { it == 0L }
            ?: firstNonBlank(
                nestedPayload.stringField("read_status", "readStatus"),
                stringField("read_status", "readStatus"),
            )
                .lowercase()
                .let { status -> status == "unread" || status == "0" || status == "false" }

        // Type and timestamps alone are not enough to make a notification, because type always has
        // a default.
        if (
            explicitId.isBlank() &&
            title.isBlank() &&
            remark.isBlank() &&
            resultText.isBlank() &&
            reason.isBlank() &&
            targetName.isBlank()
        ) {
            return null
        }

        val resolvedTitle = title.ifBlank { L10n.text(R.string.pages_system_notifications_title) }
        // A derived id is "notice_" plus the hash of the first non-blank field, then createdAt.
        // For example, reason "spam" and createdAt 1000 give "notice_<"spam".hashCode()>_1000".
        // When createdAt came from the current clock, this id differs on each parse.
        val id = explicitId.ifBlank {
            // 缺少 id 时，由原因、目标、正文、标题或时间派生一个 id。
            "notice_${
                firstNonBlank(reason, targetName, remark, resolvedTitle, createdAt.toString()).hashCode()
            }_$createdAt"
        }

        return SystemNotificationItem(
            id = id,
            type = type,
            title = resolvedTitle,
            resultText = resultText,
            remark = remark,
            targetName = targetName,
            reason = reason,
            processedStatus = processedStatus,
            processedAtLabel = processedAt,
            createdAtLabel = createdAt,
            unread = unreadFlag,
        )
    }

    private fun normalizeEpochTimestamp(raw: Long?): Long? {
        val value = raw ?: return null
        // Zero or negative values count as absent, so the caller falls back to string parsing.
        if (value <= 0L) {
            return null
        }
        // 小于 10^12 的值视为秒级时间戳，换算为毫秒。
        return if (value < 1_000_000_000_000L) {
            value * 1000L
        } else {
            value
        }
    }
}
