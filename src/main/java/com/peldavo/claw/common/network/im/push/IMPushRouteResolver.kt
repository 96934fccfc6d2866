/*
 * Turns an IM push payload, given as JSON text or a JSONObject, into an in-app route string, or
 * null when nothing in it matches. resolveRoute tries four sources in a fixed order: a
 * TIMPush-style chat built from entity, sender, receiver and group fields; a plain conversationId;
 * a report or notification dispatch; and finally a URI-like openParams or route value. Every chat
 * route passes through makeChatRoute, which hands the normalized id, type, title and raw id to
 * IMPushClickRouteStore.buildChatRoute. Ids are compared with the signed-in user from AuthState
 * only after normalizeConversationValue, so prefixed and bare ids compare equal. The object holds
 * no state of its own.
 */
package com.peldavo.claw.common.network.im.push

import android.net.Uri
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import java.util.Locale
import org.json.JSONObject

object IMPushRouteResolver {
    /**
     * Blank or malformed text yields null instead of an exception, because runCatching swallows
     * any failure in the JSONObject constructor.
     */
    fun resolveRouteFromExt(ext: String): String? {
        val raw = ext.trim()
        if (raw.isBlank()) return null
        val payload = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        return resolveRoute(payload)
    }

    fun resolveRoute(payload: JSONObject): String? {
        // The TIMPush pass runs first, so a payload carrying both entity data and a conversationId
        // is routed by the entity data.
        resolveTIMPushChatRoute(payload)?.let { return it }

        val normalizedConversationId = optPushString(payload, "conversationId")
        val currentUserId = normalizeConversationValue(AuthState.userId())
        // A conversationId that normalizes to the current user's id is skipped, and control falls
        // through to the report and openParams checks. If the user id is blank,
        // isSameNormalizedValue returns false, so any non-blank conversationId is accepted.
        if (normalizedConversationId.isNotBlank() && !isSameNormalizedValue(normalizeConversationValue(normalizedConversationId), currentUserId)) {
            return makeChatRoute(
                conversationId = normalizedConversationId,
                conversationTypeValue = optPushString(payload, "conversationType"),
                conversationTitle = optPushString(payload, "conversationTitle"),
                rawConversationId = optPushString(payload, "rawConversationId").ifBlank { normalizedConversationId },
            )
        }

        // The fields are lowercased and joined so that one substring test covers all of them. For
        // example, a type of "ReportResult" yields a hint containing "report".
        val pathHint = listOf(
            optPushString(payload, ""),
            optPushString(payload, "type"),
            optPushString(payload, "route"),
            optPushString(payload, "openParams"),
        ).joinToString("|") { it.lowercase(Locale.ROOT) }
        // This is a substring match, so a report or notification word in any field, including an
        // openParams URI, selects this branch before openParams is ever parsed.
        val isReportDispatch = pathHint.contains("report") || pathHint.contains("notification")
        if (isReportDispatch) {
            val notificationId = firstNonBlank(
                optPushString(payload, "notificationId"),
                optPushString(payload, ""),
            )
            // A non-blank notificationId is URI-encoded into the report-result path; without one,
            // the generic notification list is returned.
            return if (notificationId.isNotBlank()) {
                "pages/system/report-result/${Uri.encode(notificationId)}"
            } else {
                "pages/system/notifications"
            }
        }

        // openParams is tried before route, and the first non-null result wins.
        resolveOpenParams(optPushString(payload, "openParams"))?.let { return it }
        resolveOpenParams(optPushString(payload, "route"))?.let { return it }

        return null
    }

    // Builds a chat route from TIMPush payload fields; only action 1 (or no action) is handled.
    private fun resolveTIMPushChatRoute(payload: JSONObject): String? {
        // entity takes precedence, and businessInfo is read only when entity is missing or is not
        // an object.
        val entity = payload.optJSONObject("entity") ?: payload.optJSONObject("businessInfo")
        // A top-level action wins over the entity's action; missing or unparseable values are
        // dropped by listOfNotNull.
        val action = listOfNotNull(
            optPushIntOrNull(payload, "action"),
            entity?.let { optPushIntOrNull(it, "action") },
        ).firstOrNull()
        // A missing action is treated like action 1. Action "3" returns null here, and
        // resolveRoute then continues to its conversationId checks.
        if (action != null && action != 1) return null

        val conversationType = resolveConversationType(payload, entity)
        val currentUserId = normalizeConversationValue(AuthState.userId())
        // Each id prefers the entity value, then the top-level one. optPushString tries the
        // aliases in order and takes the first non-blank, and the result is then normalized.
        val sender = normalizeConversationValue(firstNonBlank(
            entity?.let { optPushString(it, "sender", "senderId", "senderID") }.orEmpty(),
            optPushString(payload, "sender", "senderId", "senderID"),
        ))
        val receiver = normalizeConversationValue(firstNonBlank(
            entity?.let { optPushString(it, "receiver", "receiverId", "receiverID") }.orEmpty(),
            optPushString(payload, "receiver", "receiverId", "receiverID"),
        ))
        val userId = normalizeConversationValue(firstNonBlank(
            entity?.let { optPushString(it, "userId", "userID") }.orEmpty(),
            optPushString(payload, "userId", "userID"),
        ))
        val normalizedConversationId = normalizeConversationValue(optPushString(payload, "conversationId"))
        val entityGroupId = normalizeConversationValue(entity?.let { optPushString(it, "groupId", "groupID", "group_id") }.orEmpty())
        val payloadGroupId = normalizeConversationValue(optPushString(payload, "groupId", "groupID", "group_id"))
        val rawConversationId = optPushString(payload, "rawConversationId")
        // The title comes from conversationTitle, then the payload nickname, then the entity
        // nickname; it is empty if all three are blank.
        val conversationTitle = listOf(
            optPushString(payload, "conversationTitle"),
            optPushString(payload, "nickname"),
            entity?.let { optPushString(it, "nickname") }.orEmpty(),
        ).firstNotNullOfOrNull { value -> value.takeIf { it.isNotBlank() } }.orEmpty()

        // The group id is chosen by priority: entity group id, then payload group id, then the
        // sender (only for group type with an entity present), then conversationId (group type
        // only). Any non-blank result returns a group route immediately.
        val groupId = listOf(
            entityGroupId,
            payloadGroupId,
            if (conversationType == ConversationType.GROUP && entity != null) sender else "",
            if (conversationType == ConversationType.GROUP) normalizedConversationId else "",
        ).firstNotNullOfOrNull { value -> value.takeIf { it.isNotBlank() } }.orEmpty()
        if (groupId.isNotBlank()) {
            return makeChatRoute(
                conversationId = groupId,
                conversationTypeValue = ConversationType.GROUP.value,
                conversationTitle = conversationTitle,
                rawConversationId = rawConversationId.ifBlank { "GROUP$groupId" },
            )
        }

        // The peer is the first of userId, sender and receiver that is not the current user. For
        // example, if the sender is the current user and the receiver is "u7", the peer is "u7".
        // When the type is known but is not LOBSTER, conversationId is never used; when the type
        // is null or LOBSTER, it is the last fallback.
        val peerId = when {
            userId.isNotBlank() && !isSameNormalizedValue(userId, currentUserId) -> userId
            sender.isNotBlank() && !isSameNormalizedValue(sender, currentUserId) -> sender
            receiver.isNotBlank() && !isSameNormalizedValue(receiver, currentUserId) -> receiver
            conversationType != null && conversationType != ConversationType.LOBSTER -> ""
            else -> normalizedConversationId
        }
        // This guards the conversationId fallback, which was not compared against the current user
        // above.
        if (peerId.isBlank() || isSameNormalizedValue(peerId, currentUserId)) return null

        // A supplied raw id is kept only if its normalized form is blank or equals the peer.
        // Otherwise it is rebuilt, so peer "u7" gives "C2Cuser_u7".
        val rawConversationIdResolved = rawConversationId
            .takeIf {
                it.isNotBlank() && normalizeConversationValue(it).let { normalized ->
                    normalized.isBlank() || isSameNormalizedValue(normalized, peerId)
                }
            }
            ?: "C2Cuser_$peerId"
        return makeChatRoute(
            conversationId = peerId,
            conversationTypeValue = ConversationType.LOBSTER.value,
            conversationTitle = conversationTitle,
            rawConversationId = rawConversationIdResolved,
        )
    }

    /**
     * A group id field in either the entity or the payload forces GROUP before any chatType string
     * is read.
     */
    private fun resolveConversationType(payload: JSONObject, entity: JSONObject?): ConversationType? {
        val entityHasGroup = firstNonBlank(
            entity?.let { optPushString(it, "groupId", "groupID", "group_id") }.orEmpty(),
            optPushString(payload, "groupId", "groupID", "group_id"),
        ).isNotBlank()
        if (entityHasGroup) return ConversationType.GROUP

        // Candidates are checked in the order entity chatType, payload chatType, conversationType,
        // type. The first one that maps to a type wins; an unrecognized value maps to null, and
        // the next candidate is tried.
        listOf(
            entity?.let { optPushString(it, "chatType") }.orEmpty(),
            optPushString(payload, "chatType"),
            optPushString(payload, "conversationType"),
            optPushString(payload, "type"),
        ).firstNotNullOfOrNull { raw ->
            val value = raw.trim().lowercase(Locale.ROOT)
            when {
                value.isBlank() -> null
                // This branch matches the GROUP value, "2", or any value containing "group", such
                // as "groupchat".
                value == ConversationType.GROUP.value || value == "2" || value.contains("group") -> ConversationType.GROUP
                value == ConversationType.LOBSTER.value || value == "1" || value.contains("") ||
                    value.contains("single") || value.contains("user") -> ConversationType.LOBSTER
                else -> null
            }
        }?.let { return it }

        return null
    }

    /**
     * Both branches normalize the id and trim the raw id. A blank raw id is rebuilt with a "GROUP"
     * or "C2Cuser_" prefix that matches the type chosen by conversationTypeFromValue.
     */
    private fun makeChatRoute(
        conversationId: String,
        conversationTypeValue: String?,
        conversationTitle: String,
        rawConversationId: String,
    ): String = when (conversationTypeFromValue(conversationTypeValue)) {
        ConversationType.GROUP -> {
            val normalized = normalizeConversationValue(conversationId)
            val raw = rawConversationId.trim()
            IMPushClickRouteStore.buildChatRoute(
                normalized,
                ConversationType.GROUP,
                conversationTitle,
                raw.ifBlank { "GROUP$normalized" },
            )
        }
        ConversationType.LOBSTER -> {
            val normalized = normalizeConversationValue(conversationId)
            val raw = rawConversationId.trim()
            IMPushClickRouteStore.buildChatRoute(
                normalized,
                ConversationType.LOBSTER,
                conversationTitle,
                raw.ifBlank { "C2Cuser_$normalized" },
            )
        }
    }

    private fun resolveOpenParams(value: String): String? {
        val normalized = value.trim()
        if (normalized.isBlank()) return null
        // A value naming system notifications maps to the notification list before any query
        // parsing happens.
        if (normalized.contains("pages/system-notifications") ||
            normalized.contains("system-notifications")
        ) {
            return "pages/system/notifications"
        }
        // A notificationId query parameter wins over conversationId, so
        // "x?notificationId=9&conversationId=5" gives "pages/system/report-result/9".
        val notificationId = extractQueryValue(normalized, "notificationId")
        if (!notificationId.isNullOrBlank()) return "pages/system/report-result/${Uri.encode(notificationId)}"
        val conversationId = extractQueryValue(normalized, "conversationId")
        if (!conversationId.isNullOrBlank()) {
            return makeChatRoute(
                conversationId = conversationId,
                conversationTypeValue = extractQueryValue(normalized, "conversationType"),
                conversationTitle = extractQueryValue(normalized, "conversationTitle").orEmpty(),
                rawConversationId = extractQueryValue(normalized, "rawConversationId").orEmpty().ifBlank { conversationId },
            )
        }
        return null
    }

    private fun firstNonBlank(vararg values: String): String {
        // Returns the first non-blank value, trimmed, or an empty string when every value is
        // blank.
        return values.firstOrNull { it.isNotBlank() }?.trim().orEmpty()
    }

    /**
     * Numbers are truncated by toInt, so 1.9 becomes 1. Strings are parsed after trimming, so " 1
     * " becomes 1 and "abc" becomes null. Any other type, including JSONObject.NULL, gives null.
     */
    private fun optPushIntOrNull(json: JSONObject, name: String): Int? = when (val value = json.opt(name) ?: return null) {
        is Number -> value.toInt()
        is String -> value.trim().toIntOrNull()
        else -> null
    }

    /**
     * Names are tried in order. Nested objects, arrays and JSONObject.NULL become "", so the next
     * alias is tried; a Boolean true becomes "true".
     */
    private fun optPushString(json: JSONObject?, vararg names: String): String {
        if (json == null) return ""
        names.forEach { name ->
            val value = json.opt(name)
            if (value != null) {
                val text = when (value) {
                    is String -> value
                    is Number, is Boolean -> value.toString()
                    else -> ""
                }.trim()
                if (text.isNotBlank()) return text
            }
        }
        return ""
    }

    /**
     * Anything not recognized as a group, including null or blank, becomes LOBSTER, so every chat
     * route has a type.
     */
    private fun conversationTypeFromValue(value: String?): ConversationType {
        val normalized = value.orEmpty().trim().lowercase(Locale.ROOT)
        return if (normalized == ConversationType.GROUP.value || normalized == "2" || normalized.contains("group")) {
            ConversationType.GROUP
        } else {
            ConversationType.LOBSTER
        }
    }

    /**
     * getQueryParameter throws for opaque URIs such as "mailto:x"; runCatching turns that failure
     * into null.
     */
    private fun extractQueryValue(value: String, name: String): String? = runCatching {
        Uri.parse(value).getQueryParameter(name)
    }.getOrNull()

    // Strips known id prefixes so ids from different push sources compare equal.
    private fun normalizeConversationValue(value: String): String {
        val trimmed = value.trim()
        // Blank input returns "" so that callers treat the id as missing.
        if (trimmed.isBlank()) return ""
        var candidate = trimmed.trim(*charArrayOf())
        val lower = candidate.lowercase(Locale.ROOT)
        candidate = when {
            // The first two branches recurse, so stacked prefixes are peeled away; each later
            // branch strips one prefix only.
            lower.startsWith("") -> normalizeConversationValue(candidate.drop(4))
            lower.startsWith("") -> normalizeConversationValue(candidate.drop(3))
            lower.startsWith("user_") -> candidate.drop("user_".length)
            lower.startsWith("lobster_") -> candidate.drop("lobster_".length)
            lower.startsWith("") -> candidate.drop(4)
            lower.startsWith("claw_") -> candidate.drop("claw_".length)
            lower.startsWith("group_") -> candidate.drop("group_".length)
            lower.startsWith("group") -> candidate.drop("group".length).trimStart(*charArrayOf())
            else -> candidate
        }
        return candidate.trim()
    }

    /**
     * A blank value on either side returns false, so an empty current-user id never matches
     * anything. Otherwise the comparison ignores case, so "AB" and "ab" match.
     */
    private fun isSameNormalizedValue(lhs: String, rhs: String): Boolean {
        val left = normalizeConversationValue(lhs)
        val right = normalizeConversationValue(rhs)
        return left.isNotBlank() && right.isNotBlank() && left.equals(right, ignoreCase = true)
    }
}
