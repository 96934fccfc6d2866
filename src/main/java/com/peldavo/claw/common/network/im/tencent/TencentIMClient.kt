/*
 * Converts Tencent IM SDK (V2TIM) messages, conversations and group tips into the app's chat and
 * conversation-list models, and gives the rest of the app access to the SDK through the
 * TencentIMClient singleton. An incoming message goes from the SDK listener into cacheMessage,
 * then through toChatMessage and parsePayload, and the mapped Message is emitted through
 * TencentMessageReceiver; the history, send and lookup paths map through the same functions. Id
 * helpers strip or add the lobster_, user_ and group prefixes, so one local id can reach each SDK
 * id a conversation may be stored under. TencentIMClient holds state that the mappers read: the
 * logged-in IM user id, a bounded message cache, and the pending kick and invite hints that
 * group-tip summaries consult. init must succeed before login, and login sets the id used to
 * decide which messages are the user's own.
 */
package com.peldavo.claw.common.network.im.tencent

import android.app.Application
import com.peldavo.claw.R
import com.peldavo.claw.common.app.AppConfig
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.log.Logger
import com.peldavo.claw.common.network.im.IMGroupMemberProfile
import com.peldavo.claw.common.network.im.IMGroupProfile
import com.peldavo.claw.common.network.im.IMPlatformClient
import com.peldavo.claw.common.network.im.IMUserProfile
import com.peldavo.claw.common.network.im.MessageReceiver
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.chat.model.FileMeta
import com.peldavo.claw.pages.chat.model.LocalMediaDraft
import com.peldavo.claw.pages.chat.model.MediaAttachment
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.chat.model.MessageSenderType
import com.peldavo.claw.pages.chat.model.MessageStatus
import com.peldavo.claw.pages.chat.model.MessageType
import com.peldavo.claw.pages.chat.model.SystemEventType
import com.peldavo.claw.pages.chat.model.VoiceMeta
import com.peldavo.claw.pages.chat.model.buildMergeForwardCustomDesc
import com.peldavo.claw.pages.chat.model.encodeForwardRecordContentFromMergeForwardBundle
import com.peldavo.claw.pages.chat.model.encodeWorkProgressMarkerPayload
import com.peldavo.claw.pages.chat.model.extractArtifactShareDisplayText
import com.peldavo.claw.pages.chat.model.extractGroupInviteCardDisplayText
import com.peldavo.claw.pages.chat.model.parseMergeForwardBundle
import com.peldavo.claw.pages.conversationlist.model.Conversation
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import com.tencent.imsdk.v2.V2TIMAdvancedMsgListener
import com.tencent.imsdk.v2.V2TIMCallback
import com.tencent.imsdk.v2.V2TIMConversation
import com.tencent.imsdk.v2.V2TIMFileElem
import com.tencent.imsdk.v2.V2TIMGroupChangeInfo
import com.tencent.imsdk.v2.V2TIMGroupInfo
import com.tencent.imsdk.v2.V2TIMGroupMemberFullInfo
import com.tencent.imsdk.v2.V2TIMGroupMemberInfo
import com.tencent.imsdk.v2.V2TIMGroupTipsElem
import com.tencent.imsdk.v2.V2TIMImageElem
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMMessage
import com.tencent.imsdk.v2.V2TIMSDKListener
import com.tencent.imsdk.v2.V2TIMSoundElem
import com.tencent.imsdk.v2.V2TIMValueCallback
import com.tencent.imsdk.v2.V2TIMVideoElem
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.coroutines.suspendCoroutine
import org.json.JSONObject

/**
 * Maps one SDK message to the app Message, or returns null when no conversation id can be found or
 * parsePayload rejects the content (blank text, hidden tips, unknown custom data).
 * defaultConversationId lets the history and send paths force the local conversation id.
 * currentImUserId decides ownership and mentions, and a blank value makes every ownership check
 * false.
 */
internal fun V2TIMMessage.toChatMessage(
    defaultConversationId: String = "",
    currentImUserId: String = ""
): Message? {
    val rawSender = sender.orEmpty().trim()
    val rawUserId = userID.orEmpty().trim()
    val rawGroupId = groupID.orEmpty().trim()
    val normalizedCurrentImUserId = currentImUserId.trim()
    // A message counts as the user's own when the SDK flags it as self, or when its sender equals
    // the current IM user once lobster_ or user_ prefixes are removed (for example "user_7"
    // matches "7").
    val selfByFlag = isSelf || isSameTencentAccount(rawSender, normalizedCurrentImUserId)
    val selfByUserId = isSameTencentAccount(rawUserId, normalizedCurrentImUserId)
    // The first matching rule wins. A group id always names the conversation. A lobster_ peer or
    // lobster_ sender comes next. Then comes the caller's default, and last the stripped user or
    // sender id that is not the user's own. Example: an incoming C2C message with userID
    // "lobster_9" gives "9" even when a default is passed.
    val targetId = when {
        rawGroupId.isNotBlank() -> rawGroupId
        rawUserId.startsWith("lobster_") -> rawUserId.removePrefix("lobster_")
        rawSender.startsWith("lobster_") && !selfByFlag -> rawSender.removePrefix("lobster_")
        defaultConversationId.isNotBlank() -> defaultConversationId
        rawUserId.isNotBlank() && !selfByUserId -> stripTencentPrefix(rawUserId)
        rawSender.isNotBlank() && !selfByFlag -> stripTencentPrefix(rawSender)
        rawUserId.isNotBlank() -> stripTencentPrefix(rawUserId)
        else -> defaultConversationId
    }
    // Without a target the message cannot be placed in any conversation, so it is dropped.
    if (targetId.isBlank()) return null

    // Parsing runs after the target check, so messages that have no conversation never trigger the
    // blocking URL lookups inside parsePayload.
    val payload = parsePayload() ?: return null
    // Only two sender kinds exist here: the user's own messages, and all others, which count as
    // CLAW.
    val senderType = if (selfByFlag) MessageSenderType.USER else MessageSenderType.CLAW
    val sourceSenderName = senderDisplayName()
    // For the user's own messages the raw sender may be blank, so the current IM user id stands in
    // before the prefix is stripped. For anyone else, a blank sender stays blank.
    val normalizedRawSender = if (selfByFlag) {
        stripTencentPrefix(rawSender.ifBlank { normalizedCurrentImUserId })
    } else {
        if (rawSender.isNotBlank()) stripTencentPrefix(rawSender) else ""
    }
    // Only SYSTEM payloads (group tips) look for an operator id in the tips element. Other
    // messages keep this blank, so the sender id below comes from the raw sender.
    var preferredSystemOperatorUserId = if (payload.type == MessageType.SYSTEM) {
        groupTipsElem?.resolveOperatorUserId(normalizedRawSender).orEmpty()
    } else {
        ""
    }
    // A resolved tips operator takes priority. An id that isSystemAccountId flags leaves the
    // sender id blank. Otherwise the stripped raw sender is used.
    val senderId = when {
        preferredSystemOperatorUserId.isNotBlank() -> preferredSystemOperatorUserId
        isSystemAccountId(normalizedRawSender) -> ""
        else -> normalizedRawSender
    }

    // For a group tip the display name comes from the tips' operator member, falling back to the
    // message's own sender name and then to the operator or sender id.
    var senderName = if (payload.type == MessageType.SYSTEM) {
        groupTipsElem?.let { tips ->
            resolveGroupOperatorDisplayName(
                tips.opMember,
                fallbackOperatorName = sourceSenderName,
                fallbackOperatorUserId = preferredSystemOperatorUserId.ifBlank { normalizedRawSender }
            )
        }.orEmpty()
    } else {
        ""
    }
    // When no tips name resolved, the message's sender display name is used. For system payloads
    // it is used only if isInvalidGroupOperatorIdentity accepts it, so a placeholder name is not
    // shown as if someone had acted.
    if (senderName.isBlank()) {
        senderName = if (payload.type == MessageType.SYSTEM && isInvalidGroupOperatorIdentity(sourceSenderName)) {
            ""
        } else {
            sourceSenderName
        }
    }

    // Only the sending and send-failed states map to their own statuses. Every other SDK status,
    // including local revoke, maps to SENT; retraction is carried separately by
    // payload.isRetracted.
    val status = when (this.status) {
        V2TIMMessage.V2TIM_MSG_STATUS_SENDING -> MessageStatus.SENDING
        V2TIMMessage.V2TIM_MSG_STATUS_SEND_FAIL -> MessageStatus.FAILED
        else -> MessageStatus.SENT
    }

    // Values below 10_000_000_000 are read as seconds and turned into milliseconds, so 1234
    // becomes 1234000, while a value already in milliseconds passes through unchanged.
    val resolvedTimestamp = if (timestamp < 10_000_000_000L) timestamp * 1000 else timestamp
    // A quote read from cloudCustomData becomes a minimal TEXT Message holding the preview text.
    // It is built only when the quoted id is not blank.
    val quotedPreviewMessage = payload.quotedMessageId
        ?.takeIf { it.isNotBlank() }
        ?.let { quotedId ->
            val quotedSenderUserId = stripTencentPrefix(payload.quotedSenderUserId).ifBlank {
                // If stripping leaves nothing, the raw quoted sender is kept. If that is blank
                // too, the localized group-member placeholder is used, so a quote with no sender
                // still shows a name.
                payload.quotedSenderUserId.ifBlank { L10n.text(R.string.pages_chat_group_member_fallback) }
            }
            // The quoted author is treated as the current user only by prefix-insensitive id
            // match; the placeholder name never matches, so an unknown author shows as CLAW.
            val quotedSenderType = if (isSameTencentAccount(quotedSenderUserId, normalizedCurrentImUserId)) {
                MessageSenderType.USER
            } else {
                MessageSenderType.CLAW
            }
            // The quote metadata has no time of its own, so the quoting message's timestamp is
            // reused and the status is fixed at SENT.
            Message(
                id = quotedId,
                conversationId = targetId,
                content = payload.quotedPreview,
                sender = quotedSenderType,
                timestamp = resolvedTimestamp,
                status = MessageStatus.SENT,
                type = MessageType.TEXT,
                senderUserId = quotedSenderUserId
            )
        }
    // Mention detection covers only group messages from other users; see
    // resolveIncomingMessageHasMentionMe.
    val hasMentionMe = resolveIncomingMessageHasMentionMe(
        groupId = rawGroupId,
        currentImUserId = normalizedCurrentImUserId,
        senderIsCurrent = selfByFlag,
        payloadText = payload.content,
        message = this
    )

    // When the SDK gives no msgID, an id is built from the object's hashCode, so it stays the same
    // only while the same V2TIMMessage instance is used.
    return Message(
        id = msgID ?: "local_${hashCode()}",
        conversationId = targetId,
        content = payload.content,
        sender = senderType,
        timestamp = resolvedTimestamp,
        status = status,
        type = payload.type,
        media = payload.media,
        senderUserId = senderId,
        senderDisplayName = senderName,
        senderAvatar = senderAvatarUrl(),
        quotedMessageId = payload.quotedMessageId?.takeIf { it.isNotBlank() },
        quotedMessage = quotedPreviewMessage,
        isRetracted = payload.isRetracted,
        fileMeta = payload.fileMeta,
        voiceMeta = payload.voiceMeta,
        systemEventType = payload.systemEventType,
        hasMentionMe = hasMentionMe
    )
}

/**
 * Trims the value, then removes a leading lobster_ or user_, and only the first one found:
 * "user_lobster_5" becomes "lobster_5". Because the checks are case-sensitive, "USER_5" keeps its
 * prefix.
 */
internal fun stripTencentPrefix(value: String): String {
    val trimmed = value.trim()
    return when {
        trimmed.startsWith("lobster_") -> trimmed.removePrefix("lobster_")
        trimmed.startsWith("user_") -> trimmed.removePrefix("user_")
        trimmed.startsWith("") -> trimmed.removePrefix("")
        else -> trimmed
    }
}

/**
 * Builds the SDK conversation id used by mark-read, pin and delete. Lobster conversations and
 * groups each follow their own rule.
 */
internal fun buildTimConversationId(
    conversationId: String,
    conversationType: ConversationType,
    rawConversationId: String
): String {
    return when (conversationType) {
        ConversationType.LOBSTER -> {
            val raw = rawConversationId.trim()
            if (raw.startsWith("", ignoreCase = true)) {
                raw
            } else {
                // This path takes the first C2C receive-option id (normally the user_ form of the
                // stripped local id), and falls back to "user_" plus the local id when that list
                // is empty.
                val receiveTargets = resolveC2CReceiveOptTargetIds(
                    conversationId = conversationId,
                    rawConversationId = rawConversationId
                )
                val peer = receiveTargets.firstOrNull().orEmpty().ifBlank {
                    "user_$conversationId"
                }
                if (peer.startsWith("", ignoreCase = true)) peer else "$peer"
            }
        }
        // A group uses the first candidate. For raw "GROUP_abc" and local "abc" the list starts
        // with "group_abc", so that id is returned.
        ConversationType.GROUP -> buildGroupConversationIdCandidates(
            conversationId = conversationId,
            rawConversationId = rawConversationId
        ).firstOrNull().orEmpty()
    }
}

/**
 * Lists every spelling a group id may have, with the raw id's forms first. A LinkedHashSet removes
 * duplicates and keeps first-seen order. Example: raw "GROUP_abc" and local "abc" give [group_abc,
 * GROUP_abc, GROUPabc, abc]. Blank inputs are skipped, and if both are blank the list is empty.
 */
internal fun buildGroupConversationIdCandidates(
    conversationId: String,
    rawConversationId: String
): List<String> {
    val sources = listOf(rawConversationId, conversationId)
        .map { it.trim() }
        .filter { it.isNotBlank() }
    // With no usable input there is nothing to build, and callers that loop over the result then
    // do nothing.
    if (sources.isEmpty()) return emptyList()

    val candidates = linkedSetOf<String>()
    sources.forEach { source ->
        val oneStrip = removePrefixIgnoreCase(source, "group_")
        if (oneStrip != source && oneStrip.isNotBlank()) {
            candidates += "group_$oneStrip"
        }
        // The fully stripped core is used to build the lower-case, upper-case and unprefixed
        // spellings that follow.
        val deepStrip = stripAllGroupPrefixes(source)
        if (deepStrip.isNotBlank()) {
            candidates += "group_$deepStrip"
        }
        // The source itself is kept, so an id the SDK already uses is always among the candidates.
        candidates += source
        if (deepStrip.isNotBlank()) {
            candidates += "GROUP_$deepStrip"
            candidates += "GROUP$deepStrip"
            candidates += deepStrip
        }
    }
    return candidates.toList()
}

/**
 * Lists the group ids tried by mute and clear-history, source first, then one-level and fully
 * stripped forms, then "group_" plus the core. Example: raw "GROUP_abc" and local "abc" give
 * [GROUP_abc, abc, group_abc].
 */
internal fun buildGroupReceiveOptTargetCandidates(
    conversationId: String,
    rawConversationId: String
): List<String> {
    val sources = listOf(rawConversationId, conversationId)
        .map { it.trim() }
        .filter { it.isNotBlank() }
    if (sources.isEmpty()) return emptyList()

    val candidates = linkedSetOf<String>()
    sources.forEach { source ->
        candidates += source
        val oneStrip = stripOneGroupPrefix(source)
        if (oneStrip.isNotBlank()) {
            candidates += oneStrip
        }
        val deepStrip = stripAllGroupPrefixes(source)
        if (deepStrip.isNotBlank()) {
            candidates += deepStrip
            candidates += "group_$deepStrip"
        }
    }
    return candidates.toList()
}

/**
 * Removes one leading "group_" or "group" in any letter case, then trims. Because "group_" is
 * checked first, "Group_Group_x" becomes "Group_x" and not "_Group_x".
 */
internal fun stripOneGroupPrefix(value: String): String {
    val trimmed = value.trim()
    return when {
        trimmed.startsWith("group_", ignoreCase = true) -> trimmed.substring("group_".length).trim()
        trimmed.startsWith("group", ignoreCase = true) -> trimmed.substring("group".length).trimStart(*charArrayOf()).trim()
        else -> trimmed
    }
}

/**
 * Applies stripOneGroupPrefix up to four times and stops as soon as nothing changes.
 * "group_group_x" becomes "x", and "group_" alone becomes "". With five nested prefixes one is
 * left, so the result is "group_x".
 */
internal fun stripAllGroupPrefixes(value: String): String {
    var current = value.trim()
    repeat(4) {
        val next = stripOneGroupPrefix(current)
        // No change means no prefix is left, so the current value is the answer.
        if (next == current) return current
        // A value that was only prefixes collapses to blank, and callers treat blank as having no
        // id.
        if (next.isBlank()) return ""
        current = next
    }
    return current
}

/**
 * Case-insensitive prefix removal without trimming, so "GROUP_ x" becomes " x".
 */
private fun removePrefixIgnoreCase(value: String, prefix: String): String {
    return if (value.startsWith(prefix, ignoreCase = true)) {
        value.substring(prefix.length)
    } else {
        value
    }
}

/**
 * Blank ids never match, even each other. Otherwise ids match exactly, or after prefix stripping,
 * so "user_7", "lobster_7" and "7" all count as the same account.
 */
private fun isSameTencentAccount(a: String, b: String): Boolean {
    if (a.isBlank() || b.isBlank()) return false
    if (a == b) return true
    return stripTencentPrefix(a) == stripTencentPrefix(b)
}

/**
 * Turns a reflected value into a Long. Numbers are truncated (2.9 becomes 2), strings and other
 * objects are parsed after trimming, and anything that does not parse gives null.
 */
private fun Any?.toLongOrNullSafely(): Long? {
    return when (this) {
        null -> null
        is Number -> this.toLong()
        is String -> this.trim().toLongOrNull()
        else -> this.toString().trim().toLongOrNull()
    }
}

/**
 * True when the value, or any element of a collection or array, is a number above zero; elements
 * that do not parse count as 0.
 */
private fun hasPositiveSequenceMarker(value: Any?): Boolean {
    if (value == null) return false
    return when (value) {
        is Collection<*> -> value.any { item ->
            val seq = item.toLongOrNullSafely() ?: 0L
            seq > 0L
        }
        is Array<*> -> value.any { item ->
            val seq = item.toLongOrNullSafely() ?: 0L
            seq > 0L
        }
        else -> (value.toLongOrNullSafely() ?: 0L) > 0L
    }
}

/**
 * Reads a member whose name is not fixed, trying each candidate in order: a zero-argument method
 * with that exact name, then a getter with "get" plus the capitalized name, then the capitalized
 * name itself, then a declared field anywhere up the class chain. The first non-null value wins. A
 * method that returns null counts as not found, so the search goes on.
 */
private fun readDynamicMember(target: Any?, vararg candidateNames: String): Any? {
    if (target == null) return null
    candidateNames.forEach { rawName ->
        val name = rawName.trim()
        // A blank candidate is skipped, and the next candidate is tried.
        if (name.isBlank()) return@forEach

        invokeZeroArg(target, name)?.let { return it }

        // Only the first character is capitalized, so "atMsgSeq" leads to getAtMsgSeq.
        val normalized = name.replaceFirstChar { ch ->
            if (ch.isLowerCase()) ch.titlecase() else ch.toString()
        }
        invokeZeroArg(target, "get$normalized")?.let { return it }
        invokeZeroArg(target, "$normalized")?.let { return it }

        readDeclaredField(target, name)?.let { return it }
    }
    return null
}

/**
 * Looks only at public methods, including inherited ones, and takes the first whose name matches
 * and that has no parameters. A lookup or invoke failure gives null, never an exception.
 */
private fun invokeZeroArg(target: Any, methodName: String): Any? {
    val method = runCatching {
        target.javaClass.methods.firstOrNull { it.parameterCount == 0 && it.name == methodName }
    }.getOrNull() ?: return null

    return runCatching {
        method.isAccessible = true
        method.invoke(target)
    }.getOrNull()
}

/**
 * Walks from the runtime class up through each superclass, so private fields of parents are found.
 * The first class that declares the name decides the result, and if reading it fails the walk
 * stops with null.
 */
private fun readDeclaredField(target: Any, fieldName: String): Any? {
    var current: Class<*>? = target.javaClass
    while (current != null) {
        val field = runCatching { current.getDeclaredField(fieldName) }.getOrNull()
        if (field != null) {
            return runCatching {
                field.isAccessible = true
                field.get(target)
            }.getOrNull()
        }
        current = current.superclass
    }
    return null
}

/**
 * Any non-null entry in the at-info collection or array counts as a mention. Other types, null
 * included, count as none.
 */
private fun resolveHasMentionFromGroupAtInfoList(groupAtInfoList: Any?): Boolean {
    return when (groupAtInfoList) {
        is Collection<*> -> groupAtInfoList.any { it != null }
        is Array<*> -> groupAtInfoList.any { it != null }
        else -> false
    }
}

/**
 * Decides from the conversation's last message: first its reflected at-user list, checked against
 * the at-all marker, the current id and "user_" plus the current id, and then the preview text.
 */
private fun resolveHasMentionFromLastMessage(
    lastMessage: V2TIMMessage?,
    currentUserId: String
): Boolean {
    val message = lastMessage ?: return false
    val atUsers = when (val atUserValue = readDynamicMember(message, "groupAtUserList", "atUserList")) {
        is Collection<*> -> atUserValue.map { it?.toString().orEmpty().trim() }
        is Array<*> -> atUserValue.map { it?.toString().orEmpty().trim() }
        else -> emptyList()
    }.filter { it.isNotBlank() }
    if (atUsers.isNotEmpty()) {
        val normalizedIds = buildSet {
            val current = currentUserId.trim()
            add("__kImSDK_MesssageAtALL__")
            if (current.isNotBlank()) {
                add(current)
                add("user_$current")
            }
        }
        if (atUsers.any { it in normalizedIds }) {
            return true
        }
    }
    // The preview is the same text the conversation list shows, so group tips and placeholder
    // labels are matched as text too.
    val preview = message.toConversationPreview().text.trim()
    if (preview.isBlank()) return false
    if (preview.contains("", ignoreCase = false) || preview.contains("@all", ignoreCase = true)) {
        return true
    }

    // Without a current id, text alone cannot name the user.
    val current = currentUserId.trim()
    if (current.isBlank()) return false
    // The match is an exact substring: "@7" also matches inside "@70".
    return preview.contains("@$current")
}

/**
 * Decides whether an incoming group message mentions the current user. The user's own messages and
 * C2C messages never do. The at-user list is checked against the at-all marker and each form of
 * the current id, and after that the payload text.
 */
private fun resolveIncomingMessageHasMentionMe(
    groupId: String,
    currentImUserId: String,
    senderIsCurrent: Boolean,
    payloadText: String,
    message: V2TIMMessage
): Boolean {
    if (groupId.isBlank() || senderIsCurrent) return false

    val currentRaw = currentImUserId.trim()
    val currentNoPrefix = stripTencentPrefix(currentRaw)

    // Both the raw and the stripped current id, plus the user_ form, are accepted, because
    // at-lists may hold either form.
    val mentionIds = buildSet {
        add("__kImSDK_MesssageAtALL__")
        if (currentRaw.isNotBlank()) {
            add(currentRaw)
        }
        if (currentNoPrefix.isNotBlank()) {
            add(currentNoPrefix)
            add("user_$currentNoPrefix")
        }
    }

    // At-user members are read by reflection under either name, so the check does not depend on
    // one SDK field name.
    val atUsers = when (val atUserValue = readDynamicMember(message, "groupAtUserList", "atUserList")) {
        is Collection<*> -> atUserValue.map { it?.toString().orEmpty().trim() }
        is Array<*> -> atUserValue.map { it?.toString().orEmpty().trim() }
        else -> emptyList()
    }.filter { it.isNotBlank() }

    if (atUsers.any { it in mentionIds }) {
        return true
    }

    // Non-text payloads such as images have blank content, so the raw text element is read
    // instead, with line breaks normalized.
    val normalizedPayload = payloadText.trim().ifBlank {
        message.textElem?.text.orEmpty().normalizeTencentTextLineBreaks().trim()
    }
    if (normalizedPayload.isBlank()) return false

    if (normalizedPayload.contains("", ignoreCase = false) ||
        normalizedPayload.contains("@all", ignoreCase = true)
    ) {
        return true
    }

    // The text is searched for "@" followed by the stripped id, the user_ id, and the raw id, in
    // that order.
    if (currentNoPrefix.isNotBlank()) {
        if (normalizedPayload.contains("@$currentNoPrefix")) return true
        if (normalizedPayload.contains("@user_$currentNoPrefix")) return true
    }
    if (currentRaw.isNotBlank() && normalizedPayload.contains("@$currentRaw")) {
        return true
    }
    return false
}

/**
 * Conversation-level mention flag for groups. It tries, in order: at-sequence lists, a single
 * at-sequence, group at-info lists on the conversation or its group profile, and an at-type value.
 * Only when all of these are silent and there are unread messages does it check the last message.
 */
private fun V2TIMConversation.resolveHasMentionMe(
    isGroupConversation: Boolean,
    currentUserId: String
): Boolean {
    if (!isGroupConversation) return false

    // The reflected members may be absent under some names, so each lookup lists more than one
    // spelling.
    val atSeqValue = readDynamicMember(this, "atMessageSeqs", "atMsgSeqs")
    if (hasPositiveSequenceMarker(atSeqValue)) {
        return true
    }

    val singleAtSeq = readDynamicMember(this, "atMessageSeq", "atMsgSeq")
    if ((singleAtSeq.toLongOrNullSafely() ?: 0L) > 0L) {
        return true
    }

    if (resolveHasMentionFromGroupAtInfoList(
            readDynamicMember(this, "groupAtInfoList", "groupAtInfolist")
        )
    ) {
        return true
    }

    val profile = readDynamicMember(this, "groupProfile")
    if (resolveHasMentionFromGroupAtInfoList(
            readDynamicMember(profile, "groupAtInfoList", "groupAtInfolist")
        )
    ) {
        return true
    }

    // A numeric at-type counts when above zero. A non-numeric one counts unless, upper-cased, it
    // is blank, NONE or TIM.TYPES.GRP_AT_NONE.
    val atType = readDynamicMember(this, "atType", "groupAtType")
    val atTypeValue = atType.toLongOrNullSafely()
    val hasAtFromType = when {
        atTypeValue != null -> atTypeValue > 0L
        else -> atType?.toString().orEmpty().trim().uppercase().let { normalized ->
            normalized.isNotBlank() &&
                normalized != "NONE" &&
                normalized != "" &&
                normalized != "TIM.TYPES.GRP_AT_NONE"
        }
    }
    if (hasAtFromType) {
        return true
    }

    // With nothing unread, an old mention in the last message is ignored.
    if (unreadCount <= 0) return false
    return resolveHasMentionFromLastMessage(lastMessage, currentUserId)
}

/**
 * Maps an SDK conversation to the list model, or returns null when no target id can be found. A
 * conversation is a group when it has a groupID or its conversation id starts with "GROUP" in any
 * case. Example: conversationID "GROUP_abc" with no groupID gives id "abc".
 */
internal fun V2TIMConversation.toConversation(): Conversation? {
    val rawConversationId = conversationID.orEmpty().trim()
    val rawUserId = userID.orEmpty().trim()
    val groupId = groupID.orEmpty().trim()
    val isGroup = groupId.isNotBlank() ||
        rawConversationId.startsWith("GROUP", ignoreCase = true)
    val normalizedTargetId = when {
        isGroup && groupId.isNotBlank() -> groupId
        // Without a groupID, the group id is taken from the conversation id, with only the
        // upper-case GROUP prefixes removed.
        isGroup -> stripGroupConversationPrefix(rawConversationId)
        rawUserId.isNotBlank() -> stripTencentPrefix(rawUserId)
        // For a C2C conversation with no userID, the id comes from its conversation id.
        rawConversationId.isNotBlank() -> stripConversationPrefix(rawConversationId)
        else -> ""
    }.trim()
    if (normalizedTargetId.isBlank()) return null

    val lastMsg = lastMessage
    val preview = lastMsg?.toConversationPreview()
    val draft = draftText.orEmpty().trim()
    // When the last message gives no preview text, the draft text is shown instead.
    val previewText = preview?.text.orEmpty().trim().ifBlank { draft }
    // The last message's time is used when positive; otherwise the draft time is used, but only if
    // there is a draft. Non-positive values become 0, and second values are turned into
    // milliseconds (1234 becomes 1234000).
    val lastTimestamp = when {
        (lastMsg?.timestamp ?: 0L) > 0L -> lastMsg?.timestamp ?: 0L
        draft.isNotBlank() -> draftTimestamp
        else -> 0L
    }.let { ts -> if (ts <= 0L) 0L else if (ts < 10_000_000_000L) ts * 1000 else ts }

    // The mention flag is computed against the signed-in app user from AuthState, not against
    // loggedInImUserId.
    val hasMentionMe = resolveHasMentionMe(
        isGroupConversation = isGroup,
        currentUserId = AuthState.userId().trim()
    )
    // A blank show name falls back to the raw user id, and then to the target id.
    val resolvedShowName = showName.orEmpty().trim()
        .ifBlank {
            if (rawUserId.isNotBlank()) rawUserId else normalizedTargetId
        }
    // The lobster status is always "completed" here. The group id is set only for groups, using
    // the target id when groupID is blank.
    return Conversation(
        id = normalizedTargetId,
        clawName = resolvedShowName,
        clawAvatar = faceUrl.orEmpty(),
        lastMessage = previewText.ifBlank {
            // When both preview and draft are empty, the localized default line is shown.
            L10n.text(R.string.pages_conversationlist_lobster_default_message)
        },
        lastMessageTime = lastTimestamp,
        unreadCount = unreadCount,
        conversationType = if (isGroup) ConversationType.GROUP else ConversationType.LOBSTER,
        rawConversationId = rawConversationId,
        lobsterStatus = "completed",
        imGroupId = if (isGroup) groupId.ifBlank { normalizedTargetId } else "",
        isPinned = isPinned,
        isMuted = isMutedConversation(),
        lastMessageSenderName = if (isGroup) preview?.senderName.orEmpty() else "",
        lastMessageType = preview?.type.orEmpty().ifBlank { "text" },
        hasMentionMe = hasMentionMe
    )
}

private fun stripConversationPrefix(value: String): String {
    val trimmed = value.trim()
    return when {
        trimmed.startsWith("", ignoreCase = false) -> stripTencentPrefix(trimmed.substring(4))
        trimmed.startsWith("", ignoreCase = false) -> stripTencentPrefix(trimmed.substring(3).trimStart(*charArrayOf()))
        trimmed.startsWith("GROUP_", ignoreCase = false) -> trimmed.substring(6)
        trimmed.startsWith("GROUP", ignoreCase = false) -> trimmed.substring(5).trimStart(*charArrayOf())
        else -> stripTencentPrefix(trimmed)
    }
}

/**
 * Removes a case-sensitive GROUP_ or GROUP prefix and trims, so "GROUP_abc" becomes "abc" while
 * "group_abc" is left unchanged.
 */
internal fun stripGroupConversationPrefix(value: String): String {
    val trimmed = value.trim()
    return when {
        trimmed.startsWith("GROUP_", ignoreCase = false) -> trimmed.substring(6)
        trimmed.startsWith("GROUP", ignoreCase = false) -> trimmed.substring(5).trimStart(*charArrayOf())
        else -> trimmed
    }.trim()
}

private fun resolveGroupReceiveOptTargetId(
    conversationId: String,
    rawConversationId: String
): String {
    return listOf(rawConversationId, conversationId)
        .asSequence()
        .map { stripGroupConversationPrefix(it) }
        .firstOrNull { it.isNotBlank() }
        .orEmpty()
}

/**
 * Lists the C2C user ids a conversation may live under, with no duplicates. The local id is first
 * stripped of lobster_ or user_, so "42", "user_42" and "lobster_42" all give [user_42,
 * lobster_42, 42]. The raw conversation id may add its peer id after these.
 */
internal fun resolveC2CReceiveOptTargetIds(
    conversationId: String,
    rawConversationId: String
): List<String> {
    val normalizedTarget = stripTencentPrefix(conversationId.trim())
    val out = linkedSetOf<String>()
    // A blank stripped id adds nothing, so the list may then hold only the raw peer, or nothing.
    if (normalizedTarget.isNotBlank()) {
        listOf(
            if (normalizedTarget.startsWith("user_") || normalizedTarget.startsWith("lobster_")) {
                normalizedTarget
            } else {
                "user_$normalizedTarget"
            },
            if (normalizedTarget.startsWith("user_") || normalizedTarget.startsWith("lobster_")) {
                stripTencentPrefix(normalizedTarget)
            } else {
                "lobster_$normalizedTarget"
            },
            normalizedTarget
        )
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .forEach { out += it }
    }

    val raw = rawConversationId.trim()
    when {
        raw.startsWith("", ignoreCase = true) -> {
            val rawPeer = raw.substring(3).trim()
            if (rawPeer.isNotBlank()) out += rawPeer
        }
        raw.startsWith("", ignoreCase = true) -> {
            val rawPeer = raw.substring(4).trim()
            if (rawPeer.isNotBlank()) out += rawPeer
        }
    }

    return out.toList()
}

/**
 * Copies the group info fields, using blank for nulls, and strips the owner's prefix so it matches
 * the app's user ids.
 */
internal fun V2TIMGroupInfo.toImGroupProfile(): IMGroupProfile {
    return IMGroupProfile(
        groupId = groupID.orEmpty(),
        groupName = groupName.orEmpty(),
        ownerUserId = stripTencentPrefix(owner.orEmpty()),
        memberCount = memberCount,
        groupFaceUrl = faceUrl.orEmpty(),
        groupIntroduction = introduction.orEmpty()
    )
}

/**
 * Reads the content of an SDK message into a ParsedPayload, or null when nothing can be shown.
 * Quote metadata is read first so every branch carries it. A locally revoked message comes next,
 * then group tips, then the branch for each element type.
 */
private fun V2TIMMessage.parsePayload(): ParsedPayload? {
    val quoteMeta = parseQuoteMeta(cloudCustomData.orEmpty())
    val quotedMessageId = quoteMeta?.messageId
    val quotedSenderUserId = quoteMeta?.senderUserId.orEmpty()
    val quotedPreview = quoteMeta?.preview.orEmpty()

    // A revoked message keeps its quote but loses its content; the UI relies on isRetracted.
    if (status == V2TIMMessage.V2TIM_MSG_STATUS_LOCAL_REVOKED) {
        return ParsedPayload(
            type = MessageType.TEXT,
            content = "",
            isRetracted = true,
            quotedMessageId = quotedMessageId,
            quotedSenderUserId = quotedSenderUserId,
            quotedPreview = quotedPreview
        )
    }

    if (elemType == V2TIMMessage.V2TIM_ELEM_TYPE_GROUP_TIPS) {
        // Tips with no tips element, or whose summary is hidden or blank (for example group-info
        // changes other than a rename), give null, and the message is dropped.
        val tips = groupTipsElem ?: return null
        val operatorName = senderDisplayName()
        val operatorUserId = stripTencentPrefix(sender.orEmpty())
        val summary = tips.toSummary(operatorName, operatorUserId, groupIdHint = groupID.orEmpty())
        if (summary.hidden || summary.text.isBlank()) return null
        return ParsedPayload(
            type = MessageType.SYSTEM,
            content = summary.text,
            systemEventType = summary.eventType,
            quotedMessageId = quotedMessageId,
            quotedSenderUserId = quotedSenderUserId,
            quotedPreview = quotedPreview
        )
    }

    return when (elemType) {
        V2TIMMessage.V2TIM_ELEM_TYPE_TEXT -> {
            // Text is normalized and trimmed, and text that is blank once trimmed is dropped.
            val text = textElem?.text.orEmpty().normalizeTencentTextLineBreaks().trim()
            if (text.isBlank()) null else ParsedPayload(
                type = MessageType.TEXT,
                content = text,
                quotedMessageId = quotedMessageId,
                quotedSenderUserId = quotedSenderUserId,
                quotedPreview = quotedPreview
            )
        }

        V2TIMMessage.V2TIM_ELEM_TYPE_CUSTOM -> {
            // Custom data is read first as a merge-forward bundle (shown as a forwarded-record
            // TEXT), then as a work-progress JSON (shown as a SYSTEM marker). Any other custom
            // payload gives null.
            val raw = buildCustomPayloadRaw()
            val mergeBundle = parseMergeForwardBundle(raw)
            if (mergeBundle != null) {
                ParsedPayload(
                    type = MessageType.TEXT,
                    content = encodeForwardRecordContentFromMergeForwardBundle(mergeBundle),
                    quotedMessageId = quotedMessageId,
                    quotedSenderUserId = quotedSenderUserId,
                    quotedPreview = quotedPreview
                )
            } else {
                val workPayload = parseCustomWorkPayload(raw)
                if (workPayload != null) {
                    ParsedPayload(
                        type = MessageType.SYSTEM,
                        content = encodeWorkProgressMarkerPayload(
                            content = workPayload.content,
                            hasArtifact = workPayload.hasArtifact
                        ),
                        quotedMessageId = quotedMessageId,
                        quotedSenderUserId = quotedSenderUserId,
                        quotedPreview = quotedPreview
                    )
                } else {
                    null
                }
            }
        }

        V2TIMMessage.V2TIM_ELEM_TYPE_IMAGE -> {
            val image = imageElem ?: return null
            val imageList = image.imageList.orEmpty()
            val original = imageList.firstOrNull { it.type == V2TIMImageElem.V2TIM_IMAGE_TYPE_ORIGIN }
                ?: imageList.firstOrNull { it.type == V2TIMImageElem.V2TIM_IMAGE_TYPE_LARGE }
                ?: imageList.firstOrNull()
            val thumb = imageList.firstOrNull { it.type == V2TIMImageElem.V2TIM_IMAGE_TYPE_THUMB }
                ?: original
            val fallbackRemoteUrl = normalizeLocalUri(image.path)
            val attachmentUrl = original?.url.orEmpty().trim().ifBlank { fallbackRemoteUrl.orEmpty() }
            val previewUrl = thumb?.url.orEmpty().trim().ifBlank { attachmentUrl }
            ParsedPayload(
                type = MessageType.IMAGE,
                media = MediaAttachment(
                    resourceId = original?.uuid.orEmpty().ifBlank { msgID.orEmpty() },
                    url = attachmentUrl,
                    thumbnailUrl = previewUrl,
                    localUri = fallbackRemoteUrl,
                    mimeType = "image/*",
                    width = original?.width?.takeIf { it > 0 },
                    height = original?.height?.takeIf { it > 0 },
                    sizeBytes = original?.size?.takeIf { it > 0 }?.toLong()
                ),
                quotedMessageId = quotedMessageId,
                quotedSenderUserId = quotedSenderUserId,
                quotedPreview = quotedPreview
            )
        }

        V2TIMMessage.V2TIM_ELEM_TYPE_SOUND -> {
            val sound = soundElem ?: return null
            val localUri = normalizeLocalUri(sound.path)
            // Blocks the calling thread for up to 2500 ms while the SDK resolves the voice URL.
            // When none arrives in time, the local URI is used, or blank.
            val remoteUrl = sound.resolveUrlBlocking(2500L)
            val normalizedRemoteUrl = remoteUrl.ifBlank { localUri.orEmpty() }
            ParsedPayload(
                type = MessageType.VOICE,
                voiceMeta = VoiceMeta(
                    durationMs = sound.duration.toLong().takeIf { it > 0 }?.times(1_000) ?: 0L,
                    url = normalizedRemoteUrl,
                    localUri = localUri,
                    messageId = msgID.orEmpty()
                ),
                quotedMessageId = quotedMessageId,
                quotedSenderUserId = quotedSenderUserId,
                quotedPreview = quotedPreview
            )
        }

        V2TIMMessage.V2TIM_ELEM_TYPE_VIDEO -> {
            val video = videoElem ?: return null
            val localUri = normalizeLocalUri(video.videoPath)
            // The video and snapshot URLs each block for up to 300 ms, and fall back to their
            // local paths when no URL arrives. The thumbnail then falls back to the video URL
            // itself.
            val remoteVideoUrl = video.resolveVideoUrlBlocking().ifBlank { localUri.orEmpty() }
            val snapshotPath = normalizeLocalUri(video.snapshotPath).orEmpty()
            val snapshotUrl = video.resolveSnapshotUrlBlocking().ifBlank { snapshotPath }
            ParsedPayload(
                type = MessageType.VIDEO,
                media = MediaAttachment(
                    resourceId = video.videoUUID.orEmpty().ifBlank { msgID.orEmpty() },
                    url = remoteVideoUrl,
                    thumbnailUrl = snapshotUrl.ifBlank { remoteVideoUrl },
                    localUri = localUri,
                    mimeType = "video/*",
                    width = video.snapshotWidth?.takeIf { it > 0 },
                    height = video.snapshotHeight?.takeIf { it > 0 },
                    sizeBytes = video.videoSize.toLong().takeIf { it > 0 },
                    durationSec = video.duration.toLong().takeIf { it > 0 }
                ),
                quotedMessageId = quotedMessageId,
                quotedSenderUserId = quotedSenderUserId,
                quotedPreview = quotedPreview
            )
        }

        V2TIMMessage.V2TIM_ELEM_TYPE_FILE -> {
            val file = fileElem ?: return null
            val localUri = normalizeLocalUri(file.path).orEmpty()
            // The URL lookup blocks for up to 300 ms. When the SDK reports no size, the size is
            // read over the network with HEAD, then a one-byte GET, each with a 900 ms timeout. A
            // local path is used when no remote URL exists.
            val remoteUrl = file.resolveUrlBlocking()
            val fileName = file.fileName.orEmpty().trim()
            val fileSize = file.fileSize.toLong().takeIf { it > 0 }
                ?: resolveRemoteFileSizeBlocking(remoteUrl)
            ParsedPayload(
                type = MessageType.FILE,
                content = fileName,
                fileMeta = FileMeta(
                    fileName = fileName,
                    fileSize = fileSize,
                    fileUrl = remoteUrl.ifBlank { localUri }
                ),
                quotedMessageId = quotedMessageId,
                quotedSenderUserId = quotedSenderUserId,
                quotedPreview = quotedPreview
            )
        }

        else -> {
            // Any other element type is kept only if it carries text.
            val fallbackText = textElem?.text.orEmpty().normalizeTencentTextLineBreaks().trim()
            if (fallbackText.isBlank()) {
                null
            } else {
                ParsedPayload(
                    type = MessageType.TEXT,
                    content = fallbackText,
                    quotedMessageId = quotedMessageId,
                    quotedSenderUserId = quotedSenderUserId,
                    quotedPreview = quotedPreview
                )
            }
        }
    }
}

/**
 * Turns CRLF, lone CR and the Unicode line and paragraph separators into \n. CRLF is replaced
 * first, so it becomes one line break and not two.
 */
internal fun String.normalizeTencentTextLineBreaks(): String {
    if (isEmpty()) return this
    val normalized = this
        .replace("\r\n", "\n")
        .replace('\r', '\n')
        .replace('\u2028', '\n')
        .replace('\u2029', '\n')
    return decodeEscapedLineBreaksIfNeeded(normalized)
}

private fun decodeEscapedLineBreaksIfNeeded(value: String): String {
    if (value.isEmpty()) return value
    // Text that already holds real line breaks is taken as it is and never decoded.
    if (value.contains('\n') || value.contains('\r')) return value
    if (!value.contains("") && !value.contains("")) return value

    val escapedLineBreakCount = countLiteral(value, "") +
        countLiteral(value, "") +
        countLiteral(value, "")
    if (escapedLineBreakCount <= 0) return value
    // Keep a lone Windows path unchanged.
    if (escapedLineBreakCount == 1 && looksLikeSingleWindowsPath(value)) return value

    return value
        .replace("", "\n")
        .replace("", "\n")
        .replace("", "\n")
}

/**
 * Matches a drive letter, colon and backslash with no whitespace anywhere, and at least four
 * characters. "C:\x" matches; "C:\my file" and "C:/x" do not.
 */
private fun looksLikeSingleWindowsPath(raw: String): Boolean {
    val text = raw.trim()
    if (text.length < 4) return false
    if (!text[0].isLetter()) return false
    if (text[1] != ':' || text[2] != '\\') return false
    return text.none { it.isWhitespace() }
}

/**
 * Counts non-overlapping occurrences, so "aaaa" holds "aa" twice. An empty token counts 0, so the
 * loop cannot spin forever.
 */
private fun countLiteral(value: String, token: String): Int {
    if (token.isEmpty()) return 0
    var count = 0
    var fromIndex = 0
    while (true) {
        // Each search starts right after the previous match.
        val index = value.indexOf(token, fromIndex)
        if (index < 0) break
        count++
        fromIndex = index + token.length
    }
    return count
}

/**
 * Reads custom content from the UTF-8 data bytes, then from the description, then from any text
 * element, taking the first that is not blank. Failures while reading custom fields give blank and
 * do not throw.
 */
internal fun V2TIMMessage.buildCustomPayloadRaw(): String {
    val data = runCatching {
        customElem?.data?.let { bytes ->
            if (bytes.isEmpty()) "" else String(bytes, Charsets.UTF_8)
        }.orEmpty()
    }.getOrDefault("")
    if (data.isNotBlank()) return data

    val description = runCatching { customElem?.description.orEmpty() }.getOrDefault("")
    if (description.isNotBlank()) return description

    return textElem?.text.orEmpty()
}

/**
 * Accepts a JSON object with non-blank content or an artifact key. Input that is not an object, or
 * has neither, gives null. {"artifact":null} still counts as having an artifact because the key
 * exists, and {"content":"  "} gives null.
 */
internal fun parseCustomWorkPayload(raw: String): CustomWorkPayload? {
    val trimmed = raw.trim()
    if (trimmed.isBlank()) return null

    val json = runCatching { JSONObject(trimmed) }.getOrNull() ?: return null
    val content = json.optString("content").trim()
    val artifact = json.optJSONObject("artifact")
    val hasArtifact = artifact != null || json.has("artifact")
    if (content.isBlank() && !hasArtifact) return null

    return CustomWorkPayload(
        content = content,
        hasArtifact = hasArtifact
    )
}

/**
 * Reads the quote from cloudCustomData JSON, trying a snake_case name, a shorter variant and a
 * camelCase name for each field. A quoted message id is required, so JSON without it, or
 * unparseable JSON, gives null. Missing sender or preview become blank.
 */
private fun parseQuoteMeta(rawCloudCustomData: String): QuoteMeta? {
    val trimmed = rawCloudCustomData.trim()
    if (trimmed.isBlank()) return null
    return runCatching {
        val json = JSONObject(trimmed)
        val messageId = json.optString("quoted_message_id")
            .ifBlank { json.optString("quote_message_id") }
            .ifBlank { json.optString("quotedMessageId") }
            .trim()
        if (messageId.isBlank()) {
            return@runCatching null
        }
        val senderUserId = json.optString("quoted_sender_user_id")
            .ifBlank { json.optString("quoted_sender") }
            .ifBlank { json.optString("quotedSender") }
            .trim()
        val preview = json.optString("quoted_preview")
            .ifBlank { json.optString("quoted_content") }
            .ifBlank { json.optString("quotedPreview") }
            .trim()
        QuoteMeta(
            messageId = messageId,
            senderUserId = senderUserId,
            preview = preview
        )
    }.getOrNull()
}

/**
 * Builds the conversation-list preview: a text, a type label (retracted, system, text, custom,
 * image, voice, video, file) and the sender's display name. Revoked messages are checked first,
 * whatever their element type.
 */
private fun V2TIMMessage.toConversationPreview(): ConversationPreview {
    if (status == V2TIMMessage.V2TIM_MSG_STATUS_LOCAL_REVOKED) {
        return ConversationPreview(
            text = L10n.text(R.string.pages_chat_summary_retracted),
            type = "retracted",
            senderName = senderDisplayName()
        )
    }

    val senderName = senderDisplayName()
    // Tips are summarized in preview mode, so kicks use the shorter preview wording. Hidden tips
    // and missing tips elements give blank text, which toConversation then replaces with the draft
    // or the default line.
    if (elemType == V2TIMMessage.V2TIM_ELEM_TYPE_GROUP_TIPS) {
        val tips = groupTipsElem
        val summaryText = if (tips == null) {
            null
        } else {
            val operatorUserId = stripTencentPrefix(sender.orEmpty())
            val summary = tips.toSummary(
                senderName,
                operatorUserId,
                forConversationPreview = true,
                groupIdHint = groupID.orEmpty()
            )
            if (summary.hidden) null else summary.text
        }
        return ConversationPreview(
            text = summaryText.orEmpty(),
            type = "system",
            senderName = senderName
        )
    }

    return when (elemType) {
        V2TIMMessage.V2TIM_ELEM_TYPE_TEXT -> {
            val text = textElem?.text.orEmpty().normalizeTencentTextLineBreaks().trim()
            // Text that is an artifact share or a group invite card is shown through its display
            // text; other text is shown as it is.
            val normalizedText = extractArtifactShareDisplayText(text)
                ?: extractGroupInviteCardDisplayText(text)
                ?: text
            ConversationPreview(
                text = normalizedText,
                type = "text",
                senderName = senderName
            )
        }
        V2TIMMessage.V2TIM_ELEM_TYPE_CUSTOM -> {
            val raw = buildCustomPayloadRaw()
            val bundle = parseMergeForwardBundle(raw)
            if (bundle != null) {
                ConversationPreview(
                    text = buildMergeForwardCustomDesc(bundle),
                    type = "custom",
                    senderName = senderName
                )
            } else {
                // Custom data that is neither a merge-forward bundle nor a work payload gives a
                // blank preview.
                val workPayload = parseCustomWorkPayload(raw)
                ConversationPreview(
                    text = workPayload?.content.orEmpty(),
                    type = "custom",
                    senderName = senderName
                )
            }
        }
        V2TIMMessage.V2TIM_ELEM_TYPE_IMAGE -> ConversationPreview(
            text = L10n.text(R.string.pages_chat_summary_image),
            type = "image",
            senderName = senderName
        )
        V2TIMMessage.V2TIM_ELEM_TYPE_SOUND -> ConversationPreview(
            text = L10n.text(R.string.pages_chat_summary_voice),
            type = "voice",
            senderName = senderName
        )
        V2TIMMessage.V2TIM_ELEM_TYPE_VIDEO -> ConversationPreview(
            text = L10n.text(R.string.pages_chat_summary_video),
            type = "video",
            senderName = senderName
        )
        V2TIMMessage.V2TIM_ELEM_TYPE_FILE -> {
            // A file shows its name, or the generic file label when the name is blank.
            val name = fileElem?.fileName.orEmpty().trim()
            ConversationPreview(
                text = name.ifBlank { L10n.text(R.string.pages_chat_summary_file) },
                type = "file",
                senderName = senderName
            )
        }
        else -> ConversationPreview(
            text = textElem?.text.orEmpty().normalizeTencentTextLineBreaks().trim(),
            type = "text",
            senderName = senderName
        )
    }
}

/**
 * Turns a group tip into localized text and an optional event type. The operator name comes from
 * the op member or the fallbacks. For invites with no name, the inviter recorded by
 * markPendingGroupMemberInvited is used. The member names are joined with the localized list
 * separator.
 */
private fun V2TIMGroupTipsElem.toSummary(
    fallbackOperatorName: String,
    fallbackOperatorUserId: String = "",
    forConversationPreview: Boolean = false,
    groupIdHint: String = ""
): GroupTipsSummary {
    val resolvedOperatorUserId = resolveOperatorUserId(fallbackOperatorUserId)
    val operatorName = resolveGroupOperatorDisplayName(
        opMember,
        fallbackOperatorName = fallbackOperatorName,
        fallbackOperatorUserId = resolvedOperatorUserId
    )
    val members = memberList.orEmpty()
    // Member ids are stripped of prefixes and used to match against the operator and the pending
    // kick and invite hints.
    val memberIds = members
        .map { stripTencentPrefix(it.userID.orEmpty()).trim() }
        .filter { it.isNotBlank() }
    val effectiveOperatorName = operatorName.ifBlank {
        if (type == V2TIMGroupTipsElem.V2TIM_GROUP_TIPS_TYPE_INVITE) {
            TencentIMClient.findPendingGroupMemberInviteOperatorName(
                groupId = groupIdHint,
                targetUserIds = memberIds
            )
        } else {
            ""
        }
    }
    val hasOperatorName = effectiveOperatorName.isNotBlank()
    val memberNames = members
        .map { it.displayName() }
        .filter { it.isNotBlank() }
    val listSeparator = L10n.text(R.string.common_list_separator)
    // A kick whose only removed member is the operator reads as a quit.
    val selfKickedBySameOperator = type == V2TIMGroupTipsElem.V2TIM_GROUP_TIPS_TYPE_KICKED &&
        memberIds.size == 1 &&
        resolvedOperatorUserId.isNotBlank() &&
        resolvedOperatorUserId.equals(memberIds.first(), ignoreCase = true)

    return when (type) {
        // Joins are reported with the MEMBER_INVITED event type, the same as invites, and use the
        // "new member" placeholder when no names resolve.
        V2TIMGroupTipsElem.V2TIM_GROUP_TIPS_TYPE_JOIN -> {
            val names = memberNames.joinToString(listSeparator)
            val fallbackUnknown = L10n.text(R.string.pages_chat_group_tips_new_member_fallback)
            GroupTipsSummary(
                text = L10n.text(
                    R.string.pages_chat_group_tips_join_format,
                    names.ifBlank { fallbackUnknown }
                ),
                eventType = SystemEventType.MEMBER_INVITED
            )
        }

        V2TIMGroupTipsElem.V2TIM_GROUP_TIPS_TYPE_INVITE -> {
            val names = memberNames.joinToString(listSeparator)
            // Each role-change and invite branch picks the wording by what is known: both operator
            // and targets, operator only, targets only, or neither.
            val text = if (hasOperatorName && names.isNotBlank()) {
                L10n.text(R.string.pages_chat_group_tips_invite_operator_targets_format, effectiveOperatorName, names)
            } else if (hasOperatorName) {
                L10n.text(R.string.pages_chat_group_tips_invite_operator_no_targets, effectiveOperatorName)
            } else if (names.isNotBlank()) {
                L10n.text(R.string.pages_chat_group_tips_invite_targets_format, names)
            } else {
                L10n.text(R.string.pages_chat_group_tips_invite_unknown)
            }
            GroupTipsSummary(text = text, eventType = SystemEventType.MEMBER_INVITED)
        }

        V2TIMGroupTipsElem.V2TIM_GROUP_TIPS_TYPE_QUIT -> {
            val text = if (hasOperatorName) {
                L10n.text(R.string.pages_chat_group_tips_quit_operator_format, effectiveOperatorName)
            } else {
                L10n.text(R.string.pages_chat_group_tips_quit_unknown)
            }
            GroupTipsSummary(text = text, eventType = SystemEventType.MEMBER_LEFT)
        }

        V2TIMGroupTipsElem.V2TIM_GROUP_TIPS_TYPE_KICKED -> {
            val names = memberNames.joinToString(listSeparator)
            // A recorded kick hint for any of these members means this user removed them, which
            // prevents the single-member case below from being read as a voluntary leave.
            val maybeAccidentalKick = TencentIMClient.hasPendingGroupMemberKickHint(
                groupId = groupIdHint,
                targetUserIds = memberIds
            )
            // One removed member with no operator at all, no kick hint, and a known name is shown
            // as that member leaving.
            val onlySelfRemovedWithoutOperator = memberIds.size == 1 &&
                !hasOperatorName &&
                resolvedOperatorUserId.isBlank() &&
                !maybeAccidentalKick &&
                names.isNotBlank()

            when {
                selfKickedBySameOperator || onlySelfRemovedWithoutOperator -> {
                    val text = when {
                        // The leave text names the operator if known, otherwise the removed
                        // member's names, otherwise the unknown-quit text.
                        hasOperatorName -> L10n.text(R.string.pages_chat_group_tips_quit_operator_format, effectiveOperatorName)
                        names.isNotBlank() -> L10n.text(R.string.pages_chat_group_tips_quit_operator_format, names)
                        else -> L10n.text(R.string.pages_chat_group_tips_quit_unknown)
                    }
                    GroupTipsSummary(text = text, eventType = SystemEventType.MEMBER_LEFT)
                }
                else -> {
                    // Previews never name the operator, only the removed members; the full chat
                    // text names the operator when known.
                    val text = if (forConversationPreview) {
                        if (names.isNotBlank()) {
                            L10n.text(R.string.pages_chat_group_tips_kicked_preview_targets_format, names)
                        } else {
                            L10n.text(R.string.pages_chat_group_tips_kicked_preview_unknown)
                        }
                    } else {
                        if (hasOperatorName && names.isNotBlank()) {
                            L10n.text(R.string.pages_chat_group_tips_kicked_operator_targets_format, effectiveOperatorName, names)
                        } else if (hasOperatorName) {
                            L10n.text(R.string.pages_chat_group_tips_kicked_operator, effectiveOperatorName)
                        } else if (names.isNotBlank()) {
                            L10n.text(R.string.pages_chat_group_tips_kicked_preview_targets_format, names)
                        } else {
                            L10n.text(R.string.pages_chat_group_tips_kicked_preview_unknown)
                        }
                    }
                    GroupTipsSummary(text = text, eventType = SystemEventType.MEMBER_KICKED)
                }
            }
        }

        V2TIMGroupTipsElem.V2TIM_GROUP_TIPS_TYPE_SET_ADMIN -> {
            val names = memberNames.joinToString(listSeparator)
            val text = if (hasOperatorName && names.isNotBlank()) {
                L10n.text(R.string.pages_chat_group_tips_set_admin_operator_targets_format, effectiveOperatorName, names)
            } else if (hasOperatorName) {
                L10n.text(R.string.pages_chat_group_tips_set_admin_operator, effectiveOperatorName)
            } else if (names.isNotBlank()) {
                L10n.text(R.string.pages_chat_group_tips_set_admin_targets_format, names)
            } else {
                L10n.text(R.string.pages_chat_group_tips_set_admin_unknown)
            }
            GroupTipsSummary(text = text)
        }

        V2TIMGroupTipsElem.V2TIM_GROUP_TIPS_TYPE_CANCEL_ADMIN -> {
            val names = memberNames.joinToString(listSeparator)
            val text = if (hasOperatorName && names.isNotBlank()) {
                L10n.text(R.string.pages_chat_group_tips_cancel_admin_operator_targets_format, effectiveOperatorName, names)
            } else if (hasOperatorName) {
                L10n.text(R.string.pages_chat_group_tips_cancel_admin_operator, effectiveOperatorName)
            } else if (names.isNotBlank()) {
                L10n.text(R.string.pages_chat_group_tips_cancel_admin_targets_format, names)
            } else {
                L10n.text(R.string.pages_chat_group_tips_cancel_admin_unknown)
            }
            GroupTipsSummary(text = text)
        }

        V2TIMGroupTipsElem.V2TIM_GROUP_TIPS_TYPE_GROUP_INFO_CHANGE -> {
            // Only a change of group name produces text; any other info change gives a hidden
            // summary, which parsePayload drops and the preview shows as blank.
            val changed = groupChangeInfoList.orEmpty().firstOrNull {
                it.type == V2TIMGroupChangeInfo.V2TIM_GROUP_INFO_CHANGE_TYPE_NAME
            }
            if (changed != null) {
                // The new name is shown trimmed, even if blank.
                val newGroupName = changed.value.orEmpty().trim()
                val text = if (!hasOperatorName) {
                    L10n.text(R.string.pages_chat_group_tips_rename_no_operator_format, newGroupName)
                } else {
                    L10n.text(R.string.pages_chat_group_tips_rename_operator_format, effectiveOperatorName, newGroupName)
                }
                GroupTipsSummary(text = text, eventType = SystemEventType.GROUP_RENAMED)
            } else {
                GroupTipsSummary(text = "", hidden = true)
            }
        }

        else -> GroupTipsSummary(L10n.text(R.string.pages_chat_group_tips_system_default))
    }
}

/**
 * Tries in order the op member's display name, the fallback name, the fallback user id and the op
 * member's user id, prefixes stripped from the ids. It returns the first that
 * normalizeSystemOperatorName leaves non-blank, or blank.
 */
private fun resolveGroupOperatorDisplayName(
    opMember: V2TIMGroupMemberInfo?,
    fallbackOperatorName: String,
    fallbackOperatorUserId: String = ""
): String {
    val candidates = listOf(
        opMember?.displayName().orEmpty(),
        fallbackOperatorName,
        stripTencentPrefix(fallbackOperatorUserId),
        stripTencentPrefix(opMember?.userID.orEmpty())
    )
    return candidates.asSequence()
        .map { normalizeSystemOperatorName(it) }
        .firstOrNull { it.isNotBlank() }
        .orEmpty()
}

/**
 * Blank candidates and ones isInvalidGroupOperatorIdentity rejects become blank, so the search
 * moves to the next candidate.
 */
private fun normalizeSystemOperatorName(raw: String): String {
    val candidate = raw.trim()
    if (candidate.isBlank()) return ""
    if (isInvalidGroupOperatorIdentity(candidate)) return ""
    return candidate
}

private fun isInvalidGroupOperatorIdentity(raw: String): Boolean {
    val candidate = raw.trim()
    if (candidate.isBlank()) return true
    val normalized = stripTencentPrefix(candidate).removePrefix("").trim().lowercase()
    if (normalized.isBlank()) return true
    val normalizedOther = L10n.text(R.string.pages_chat_sender_other).trim().lowercase()
    val normalizedFallback = L10n.text(R.string.pages_chat_group_member_fallback).trim().lowercase()
    return normalized in setOf(
        "",
        "",
        "administrator",
        "admin",
        "system",
        "system_user",
        "server",
        "other",
        "others",
        "member",
        normalizedOther,
        normalizedFallback
    ) || normalized.startsWith("")
}

private fun isSystemAccountId(raw: String): Boolean {
    val candidate = raw.trim()
    if (candidate.isBlank()) return false
    val normalized = stripTencentPrefix(candidate).removePrefix("").trim().lowercase()
    if (normalized.isBlank()) return false
    return normalized in setOf("", "", "administrator", "admin", "system", "system_user", "server") ||
        normalized.startsWith("")
}

/**
 * Tries the op member's id, then the fallback sender id, stripped and trimmed; ids
 * isSystemAccountId flags are skipped, and blank is returned when none is left.
 */
private fun V2TIMGroupTipsElem.resolveOperatorUserId(fallbackSenderUserId: String): String {
    return listOf(opMember?.userID.orEmpty(), fallbackSenderUserId)
        .asSequence()
        .map { stripTencentPrefix(it).trim() }
        .firstOrNull { it.isNotBlank() && !isSystemAccountId(it) }
        .orEmpty()
}

/**
 * The member's name comes from the first non-blank of friend remark, group name card, nickname,
 * and the stripped user id.
 */
internal fun V2TIMGroupMemberInfo.displayName(): String {
    return friendRemark.orEmpty().trim()
        .ifBlank { nameCard.orEmpty().trim() }
        .ifBlank { nickName.orEmpty().trim() }
        .ifBlank { stripTencentPrefix(userID.orEmpty()) }
}

/**
 * Same order as the member version, read from the message's sender fields, ending with the
 * stripped sender id.
 */
private fun V2TIMMessage.senderDisplayName(): String {
    return friendRemark.orEmpty().trim()
        .ifBlank { nameCard.orEmpty().trim() }
        .ifBlank { nickName.orEmpty().trim() }
        .ifBlank { stripTencentPrefix(sender.orEmpty()) }
}

private fun V2TIMMessage.senderAvatarUrl(): String {
    return faceUrl.orEmpty().trim()
}

// Every receive option except normal receiving (0) counts as muted.
private fun V2TIMConversation.isMutedConversation(): Boolean {
    // 1, 2, 3 and 4 all count as muted, and any other value counts as unmuted.
    return recvOpt == 2 ||
        recvOpt == 3 ||
        recvOpt == 1 ||
        recvOpt == 4
}

/**
 * Each of these four helpers blocks the calling thread through awaitTimValueCallback, for 300 ms
 * unless told otherwise, and returns a trimmed URL or blank on error or timeout.
 */
private fun V2TIMVideoElem.resolveVideoUrlBlocking(timeoutMs: Long = 300L): String {
    val result = awaitTimValueCallback<String>(timeoutMs) { callback ->
        getVideoUrl(callback)
    }
    return result.orEmpty().trim()
}

private fun V2TIMVideoElem.resolveSnapshotUrlBlocking(timeoutMs: Long = 300L): String {
    val result = awaitTimValueCallback<String>(timeoutMs) { callback ->
        getSnapshotUrl(callback)
    }
    return result.orEmpty().trim()
}

private fun V2TIMFileElem.resolveUrlBlocking(timeoutMs: Long = 300L): String {
    val result = awaitTimValueCallback<String>(timeoutMs) { callback ->
        getUrl(callback)
    }
    return result.orEmpty().trim()
}

private fun V2TIMSoundElem.resolveUrlBlocking(timeoutMs: Long = 300L): String {
    val result = awaitTimValueCallback<String>(timeoutMs) { callback ->
        getUrl(callback)
    }
    return result.orEmpty().trim()
}

/**
 * Only http and https URLs are queried; anything else, including blank and local paths, gives 0.
 * The result is the byte size, or 0 when unknown.
 */
private fun resolveRemoteFileSizeBlocking(url: String, timeoutMs: Int = 900): Long {
    val normalizedUrl = url.trim()
    if (!(
            normalizedUrl.startsWith("http://", ignoreCase = true) ||
                normalizedUrl.startsWith("https://", ignoreCase = true)
            )
    ) {
        return 0L
    }

    // Prefer HEAD first to avoid downloading the whole file.
    val headSize = resolveRemoteFileSizeByRequestBlocking(
        url = normalizedUrl,
        method = "HEAD",
        timeoutMs = timeoutMs,
        rangeRequest = false
    )
    if (headSize > 0L) return headSize

    // Fallback for servers that don't return HEAD-size metadata:
    // GET only for 1 byte and parse Content-Range/Content-Length.
    return resolveRemoteFileSizeByRequestBlocking(
        url = normalizedUrl,
        method = "GET",
        timeoutMs = timeoutMs,
        rangeRequest = true
    )
}

/**
 * Opens a blocking connection on the calling thread, following redirects, with connect and read
 * timeouts both set to timeoutMs. Any status from 200 to 399 is read for its size; other codes, a
 * non-HTTP connection and every exception give 0. The connection is always closed.
 */
private fun resolveRemoteFileSizeByRequestBlocking(
    url: String,
    method: String,
    timeoutMs: Int,
    rangeRequest: Boolean
): Long {
    return runCatching {
        val connection = (URL(url).openConnection() as? HttpURLConnection) ?: return@runCatching 0L
        try {
            connection.instanceFollowRedirects = true
            connection.connectTimeout = timeoutMs
            connection.readTimeout = timeoutMs
            connection.requestMethod = method
            if (rangeRequest) {
                // Asks for the first byte only, so a server that supports ranges sends a single
                // byte plus the total size in Content-Range.
                connection.setRequestProperty("Range", "bytes=0-0")
            }
            connection.connect()
            val code = connection.responseCode
            if (code in 200..399) resolveContentLength(connection) else 0L
        } finally {
            connection.disconnect()
        }
    }
        .getOrDefault(0L)
        .coerceAtLeast(0L)
}

/**
 * Content-Range is read first because for a ranged reply Content-Length would be 1. For "bytes
 * 0-0/5120" the total after the last slash is 5120. A missing or non-positive total falls back to
 * Content-Length, and then to 0.
 */
private fun resolveContentLength(conn: HttpURLConnection): Long {
    val contentRange = conn.getHeaderField("Content-Range")
    if (!contentRange.isNullOrBlank()) {
        val total = contentRange.substringAfterLast('/', "").trim().toLongOrNull() ?: 0L
        if (total > 0L) return total
    }

    val contentLength = conn.getHeaderField("Content-Length")?.trim()?.toLongOrNull() ?: 0L
    return if (contentLength > 0L) contentLength else 0L
}

internal fun normalizeLocalUri(rawPath: String): String? {
    val path = rawPath.trim()
    if (path.isBlank()) return null
    return when {
        path.startsWith("content://") -> path
        path.startsWith("file://") -> path
        path.startsWith("http://") -> path
        path.startsWith("https://") -> path
        path.startsWith("/") -> "file://$path"
        else -> path
    }
}

internal fun resolveLocalFileSize(rawPath: String): Long? {
    val normalized = rawPath.trim()
    if (normalized.isBlank()) return null
    if (normalized.startsWith("content://") ||
        normalized.startsWith("http://") ||
        normalized.startsWith("https://")
    ) {
        return null
    }
    val absolutePath = normalized.removePrefix("file://")
    return runCatching { File(absolutePath).length().takeIf { it > 0L } }.getOrNull()
}

/**
 * Turns an SDK value callback into a blocking call: it waits on a one-count latch for at most
 * timeoutMs and returns whatever success value was stored by then. An error, an exception thrown
 * while starting, or a timeout gives null. A success that arrives after the timeout is stored but
 * never read.
 */
private fun <T : Any> awaitTimValueCallback(
    timeoutMs: Long,
    start: (V2TIMValueCallback<T>) -> Unit
): T? {
    val latch = CountDownLatch(1)
    val resultValue = AtomicReference<T?>(null)
    runCatching {
        start(object : V2TIMValueCallback<T> {
            override fun onSuccess(result: T?) {
                resultValue.set(result)
                latch.countDown()
            }

            override fun onError(errorCode: Int, errorMessage: String?) {
                latch.countDown()
            }
        })
    }.onFailure {
        latch.countDown()
    }
    runCatching {
        latch.await(timeoutMs, TimeUnit.MILLISECONDS)
    }
    return resultValue.get()
}

/**
 * 腾讯 IM 实现：会话、历史、发送、撤回、群组与资料都经 IMSDK 完成；新消息与撤回经 TencentMessageReceiver 推给订阅方。
 */
object TencentIMClient : IMPlatformClient {
    /**
     * Tag used in every log line of this client.
     */
    private const val TAG = "TencentIMClient"
    /**
     * Conversations are read from the SDK 100 at a time.
     */
    private const val CONVERSATION_PAGE_SIZE = 100
    /**
     * Largest group history page; fetchGroupHistoryMessages requests less when fewer messages are
     * still needed.
     */
    private const val GROUP_HISTORY_PAGE_SIZE = 20
    /**
     * Upper bound for messageCache, which drops its oldest insert beyond this count.
     */
    private const val MESSAGE_CACHE_SIZE = 500
    /**
     * At-all marker; sendTextMessage keeps it unprefixed while every other mentioned id goes
     * through UserIdPrefixer.
     */
    private const val AT_ALL_USER_ID = "__kImSDK_MesssageAtALL__"

    // Receive options: 0 receives and notifies; 2 receives without notifying (muted).
    private const val RECEIVE_MESSAGE = 0
    /**
     * Sent by muteConversation when muting; RECEIVE_MESSAGE is sent when unmuting.
     */
    private const val RECEIVE_NOT_NOTIFY_MESSAGE = 2

    /**
     * Set only by a successful init; login and isLoggedIn refuse to work until it is true.
     */
    @Volatile
    var initialized: Boolean = false
        private set

    /**
     * Id passed as currentImUserId to every mapping, so it decides which messages are the user's
     * own. It is set after a successful login and cleared on logout and on signature expiry.
     */
    @Volatile
    var loggedInImUserId: String = ""
        private set

    internal val receiver = TencentMessageReceiver

    override val messageReceiver: MessageReceiver
        get() = receiver

    /** Messages seen lately by id, so revoke and voice/file lookups need no server round trip. */
    private val messageCache = object : LinkedHashMap<String, V2TIMMessage>() {
        // Drops the oldest entry as soon as a put makes the size exceed 500.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, V2TIMMessage>?): Boolean =
            size > MESSAGE_CACHE_SIZE
    }

    /** Group key to the member keys this user removed, and to the inviter names of members this user invited. */
    private val pendingKicks = ConcurrentHashMap<String, Set<String>>()
    private val pendingInvites = ConcurrentHashMap<String, Map<String, String>>()

    /**
     * When the signature expires, the login id is cleared before handleUserSigExpired runs on an
     * IO coroutine, so messages mapped in between see no current user.
     */
    private val sdkListener = object : V2TIMSDKListener() {
        override fun onUserSigExpired() {
            Logger.e(TAG, "onUserSigExpired imUser=$loggedInImUserId")
            loggedInImUserId = ""
            CoroutineScope(Dispatchers.IO).launch { handleUserSigExpired() }
        }
    }

    private val messageListener = object : V2TIMAdvancedMsgListener() {
        // The message is cached before mapping, so a later revoke or voice/file lookup finds it
        // without the SDK. Messages that map to null are cached but not emitted.
        override fun onRecvNewMessage(msg: V2TIMMessage?) {
            val message = msg ?: return
            cacheMessage(message)
            val mapped = message.toChatMessage(currentImUserId = loggedInImUserId) ?: return
            receiver.emit(mapped)
            // The conversation type is decided only by whether the message has a group id.
            val type = if (message.groupID.isNullOrBlank()) ConversationType.LOBSTER else ConversationType.GROUP
            EmitMappedMessageAction(mapped, type)(0)
        }

        // Blank ids are ignored; the revoked message is looked up through the SDK and passed to
        // EmitRetractedMessageCallback.
        override fun onRecvMessageRevoked(msgID: String?) {
            val id = msgID.orEmpty().trim()
            if (id.isBlank()) return
            V2TIMManager.getMessageManager().findMessages(listOf(id), EmitRetractedMessageCallback(id))
        }
    }

    /**
     * Runs only once: after a success, later calls return at once. A failed init leaves
     * initialized false, so a later call tries again. The message listener is added only after the
     * SDK starts, and a non-numeric app id makes toInt throw.
     */
    override fun init(application: Application) {
        if (initialized) return
        initialized = V2TIMManager.getInstance().initSDK(AppConfig.tencentImSdkAppId.toInt(), sdkListener)
        if (!initialized) {
            Logger.e(TAG, "initSDK failed: sdkAppId=${AppConfig.tencentImSdkAppId}")
            return
        }
        V2TIMManager.getMessageManager().addAdvancedMsgListener(messageListener)
    }

    /** A refused login throws; its message carries the SDK code and desc (e.g. 70003 for a bad UserSig). */
    override suspend fun login(imUserId: String, userSig: String) {
        // Login without init throws IllegalStateException before reaching the SDK.
        check(initialized) { "login failed: IM SDK not initialized" }
        awaitCallback("login imUser=$imUserId") { V2TIMManager.getInstance().login(imUserId, userSig, it) }
            ?.let { throw IllegalStateException(it) }
        // The id is stored only after the SDK accepts the login, so a refused login leaves the
        // previous value.
        loggedInImUserId = imUserId
    }

    override suspend fun logout() {
        // The id is cleared even when the SDK reports a logout error, which awaitCallback only
        // logs.
        awaitCallback("logout") { V2TIMManager.getInstance().logout(it) }
        loggedInImUserId = ""
    }

    // Login status 1 means logged in.
    override fun isLoggedIn(): Boolean = initialized && V2TIMManager.getInstance().loginStatus == 1

    /**
     * Only logs the change; the SDK session is left as it is.
     */
    override fun onDataModeChanged(useMock: Boolean) {
        Logger.d(TAG, "onDataModeChanged useMock=$useMock loggedIn=${isLoggedIn()}")
    }

    override suspend fun getConversations(): List<Conversation> {
        // Returns an empty list when not logged in; otherwise paging starts at sequence 0 with an
        // empty accumulator.
        if (!isLoggedIn()) return emptyList()
        return suspendCoroutine { cont -> fetchConversationPage(0L, mutableListOf(), GetConversationsCallback(cont)) }
    }

    /**
     * Requests one page of up to 100 conversations; FetchConversationPageCallback receives the
     * accumulator and the completion callback.
     */
    internal fun fetchConversationPage(
        nextSeq: Long,
        acc: MutableList<V2TIMConversation>,
        onComplete: (List<V2TIMConversation>) -> Unit,
    ) {
        V2TIMManager.getConversationManager()
            .getConversationList(nextSeq, CONVERSATION_PAGE_SIZE, FetchConversationPageCallback(acc, onComplete))
    }

    override suspend fun getHistoryMessages(
        conversationId: String,
        conversationType: ConversationType,
        count: Int,
    ): List<Message> = fetchHistoryMessages(conversationType, conversationId, count)

    /**
     * A null last message makes the SDK start from the newest C2C message. localConversationId is
     * passed to the callback along with the IM user id.
     */
    internal suspend fun fetchC2CHistoryMessages(imUserId: String, localConversationId: String, count: Int): List<Message> =
        suspendCoroutine { cont ->
            V2TIMManager.getMessageManager().getC2CHistoryMessageList(
                imUserId,
                count,
                null,
                FetchC2CHistoryMessagesCallback(imUserId, cont, localConversationId),
            )
        }

    /** Pages back from the newest message until count messages are read or the history ends. */
    internal suspend fun fetchGroupHistoryMessages(conversationId: String, count: Int): List<Message> {
        val groupId = stripGroupConversationPrefix(conversationId)
        val collected = mutableListOf<V2TIMMessage>()
        // Each round asks for at most 20 messages or what is still missing, using the oldest one
        // read so far as the anchor: a count of 45 is read as 20, 20 and 5. An empty page means
        // the history has ended.
        while (collected.size < count) {
            val last = collected.lastOrNull()
            val page = suspendCoroutine { cont ->
                V2TIMManager.getMessageManager().getGroupHistoryMessageList(
                    groupId,
                    minOf(GROUP_HISTORY_PAGE_SIZE, count - collected.size),
                    last,
                    FetchGroupHistoryPageCallback(cont, groupId),
                )
            }
            if (page.isEmpty()) break
            collected += page
        }
        // The whole batch is cached, then mapped with the stripped group id as default, and sorted
        // oldest first.
        collected.forEach(::cacheMessage)
        return collected.mapNotNull { it.toChatMessage(groupId, loggedInImUserId) }.sortedBy { it.timestamp }
    }

    override suspend fun markConversationRead(
        conversationId: String,
        conversationType: ConversationType,
        rawConversationId: String,
    ) {
        // The same id builder serves mark-read, pin and delete, so they all address the same SDK
        // conversation.
        val timId = buildTimConversationId(conversationId, conversationType, rawConversationId)
        // An SDK error is only logged; the caller gets no exception.
        awaitCallback("markConversationRead conversationId=$timId") {
            V2TIMManager.getConversationManager().cleanConversationUnreadMessageCount(timId, it)
        }
    }

    override suspend fun pinConversation(
        conversationId: String,
        conversationType: ConversationType,
        rawConversationId: String,
        pinned: Boolean,
    ) {
        val timId = buildTimConversationId(conversationId, conversationType, rawConversationId)
        awaitCallback("pinConversation conversationId=$timId") {
            V2TIMManager.getConversationManager().pinConversation(timId, pinned, it)
        }
    }

    override suspend fun deleteConversation(
        conversationId: String,
        conversationType: ConversationType,
        rawConversationId: String,
    ) {
        val timId = buildTimConversationId(conversationId, conversationType, rawConversationId)
        suspendCoroutine { cont ->
            V2TIMManager.getConversationManager().deleteConversation(timId, DeleteConversationCallback(cont, timId))
        }
    }

    /** A group is tried under each id it may go by, until one takes the option. */
    override suspend fun muteConversation(
        conversationId: String,
        conversationType: ConversationType,
        rawConversationId: String,
        muted: Boolean,
    ) {
        // Muting sends receive-without-notify (2); unmuting sends normal receive (0).
        val opt = if (muted) RECEIVE_NOT_NOTIFY_MESSAGE else RECEIVE_MESSAGE
        val messages = V2TIMManager.getMessageManager()
        if (conversationType == ConversationType.GROUP) {
            var failure: Throwable? = null
            // Candidates are tried in order and the first success returns at once. Each failure
            // replaces the last one, and the last is rethrown only after every candidate failed.
            // An empty candidate list returns without any call.
            for (groupId in buildGroupReceiveOptTargetCandidates(conversationId, rawConversationId)) {
                failure = runCatching {
                    suspendCoroutine<Unit> { cont ->
                        messages.setGroupReceiveMessageOpt(
                            groupId,
                            opt,
                            GroupReceiveMessageOptCallback(cont, groupId, conversationId, conversationType, muted),
                        )
                    }
                }.exceptionOrNull() ?: return
            }
            failure?.let { throw it }
        } else {
            // For C2C, one SDK call covers every possible user id of the conversation.
            val userIds = resolveC2CReceiveOptTargetIds(conversationId, rawConversationId)
            suspendCoroutine<Unit> { cont ->
                messages.setC2CReceiveMessageOpt(
                    userIds,
                    opt,
                    C2CReceiveMessageOptCallback(cont, userIds, conversationId, conversationType, muted),
                )
            }
        }
    }

    /**
     * Clears every session the conversation may be stored under (both C2C sessions that history
     * reads; each id a group may go by). Throws only when every clear failed.
     */
    override suspend fun clearConversationHistory(
        conversationId: String,
        conversationType: ConversationType,
        rawConversationId: String,
    ) {
        val messages = V2TIMManager.getMessageManager()
        // Each candidate is cleared on its own, with failures caught per id, so one missing
        // session does not stop the rest.
        val results = if (conversationType == ConversationType.GROUP) {
            buildGroupReceiveOptTargetCandidates(conversationId, rawConversationId).map { groupId ->
                runCatching {
                    suspendCoroutine { cont ->
                        messages.clearGroupHistoryMessage(groupId, ClearGroupHistoryMessagesCallback(cont, groupId))
                    }
                }
            }
        } else {
            // The local id is prefixed as it is, without stripping, for both the lobster_ and
            // user_ sessions.
            linkedSetOf("lobster_$conversationId", "user_$conversationId").map { userId ->
                runCatching {
                    suspendCoroutine { cont ->
                        messages.clearC2CHistoryMessage(userId, ClearC2CHistoryMessagesCallback(cont, userId))
                    }
                }
            }
        }
        // Throws only when no clear succeeded, using the last failure; partial success counts as
        // success.
        if (results.none { it.isSuccess }) results.lastOrNull()?.exceptionOrNull()?.let { throw it }
    }

    override suspend fun transcribeVoiceMessage(messageId: String): String? {
        // A message that cannot be found, or that has no sound element, gives null without calling
        // the SDK.
        val sound = findMessage(messageId)?.soundElem ?: return null
        return suspendCoroutine { cont -> sound.convertVoiceToText(TranscribeVoiceCallback(cont, messageId)) }
    }

    /**
     * Maps the whole message again, which includes the voice URL lookup that blocks for up to 2500
     * ms; a blank URL gives null.
     */
    override suspend fun resolveVoiceMessageUrl(messageId: String): String? =
        findMessage(messageId)?.toChatMessage(currentImUserId = loggedInImUserId)?.voiceMeta?.url?.takeIf { it.isNotBlank() }

    /** A size the SDK does not report is read from the local file, when the file is local. */
    override suspend fun resolveFileMessageMeta(messageId: String): FileMeta? {
        val meta = findMessage(messageId)?.toChatMessage(currentImUserId = loggedInImUserId)?.fileMeta ?: return null
        // A size of 0 from the SDK and the network is replaced by the local file length, or stays
        // 0.
        return if (meta.fileSize > 0L) meta else meta.copy(fileSize = resolveLocalFileSize(meta.fileUrl) ?: 0L)
    }

    suspend fun sendTextMessage(
        conversationId: String,
        conversationType: ConversationType,
        content: String,
        atUserIds: List<String> = emptyList(),
        quotedMessageId: String? = null,
        quotedSenderUserId: String? = null,
        quotedPreview: String? = null,
    ): Message? {
        // Mentioned ids go through TrimUserId and NotBlankUserId, and each one other than
        // AT_ALL_USER_ID goes through UserIdPrefixer.
        val atIds = atUserIds.map(TrimUserId).filter(NotBlankUserId)
            .map { if (it == AT_ALL_USER_ID) it else UserIdPrefixer(it) }
        // The quote travels in cloudCustomData under the keys parseQuoteMeta reads first.
        val quote = quotedMessageId?.trim()?.takeIf { it.isNotBlank() }?.let {
            JSONObject()
                .put("quoted_message_id", it)
                .put("quoted_sender_user_id", quotedSenderUserId.orEmpty())
                .put("quoted_preview", quotedPreview.orEmpty())
                .toString()
        }.orEmpty()
        return send(conversationId, conversationType, quote) {
            val messages = V2TIMManager.getMessageManager()
            // An at-message is built only for groups with at least one mentioned id; C2C sends
            // ignore the mentions.
            if (atIds.isNotEmpty() && conversationType == ConversationType.GROUP) {
                messages.createTextAtMessage(content, atIds)
            } else {
                messages.createTextMessage(content)
            }
        }
    }

    suspend fun sendMediaMessage(conversationId: String, conversationType: ConversationType, draft: LocalMediaDraft): Message? {
        val path = draft.localUri.trim().removePrefix("file://")
        return send(conversationId, conversationType) {
            val messages = V2TIMManager.getMessageManager()
            if (draft.type == MessageType.VIDEO) {
                // Video duration is passed in whole seconds, defaulting to 0, with a blank
                // snapshot path.
                messages.createVideoMessage(path, (draft.durationSec ?: 0L).toInt(), "")
            } else {
                messages.createImageMessage(path)
            }
        }
    }

    suspend fun sendFileMessage(conversationId: String, conversationType: ConversationType, fileMeta: FileMeta): Message? {
        val path = fileMeta.fileUrl.trim().removePrefix("file://")
        return send(conversationId, conversationType) {
            // A blank file name falls back to the last segment of the path.
            V2TIMManager.getMessageManager().createFileMessage(path, fileMeta.fileName.ifBlank { File(path).name })
        }
    }

    suspend fun sendVoiceMessage(conversationId: String, conversationType: ConversationType, voiceMeta: VoiceMeta): Message? {
        // The local URI is preferred over the URL. Milliseconds are turned into whole seconds by
        // integer division, so 2500 becomes 2.
        val path = voiceMeta.localUri.orEmpty().ifBlank { voiceMeta.url }.trim().removePrefix("file://")
        return send(conversationId, conversationType, create = CreateSoundMessageAction(path, (voiceMeta.durationMs / 1000).toInt()))
    }

    /** Sends to the group, or to the peer (user_ prefixed unless it has a prefix); null when the SDK refuses. */
    private suspend fun send(
        conversationId: String,
        conversationType: ConversationType,
        cloudCustomData: String = "",
        create: () -> V2TIMMessage,
    ): Message? {
        // Groups are sent with a blank receiver and the id without its upper-case GROUP prefix.
        // C2C sends use UserIdPrefixer on the trimmed id with a blank group.
        val target = if (conversationType == ConversationType.GROUP) {
            TimSendTarget(receiver = "", groupId = stripGroupConversationPrefix(conversationId))
        } else {
            TimSendTarget(receiver = UserIdPrefixer(conversationId.trim()), groupId = "")
        }
        // The message is created before the quote data is attached, so every message kind can
        // carry a quote.
        val message = create()
        // Blank quote data is not written, so the SDK field keeps its default.
        if (cloudCustomData.isNotBlank()) message.cloudCustomData = cloudCustomData
        // An SDK error is logged and turned into null. A success with a null message also ends as
        // null.
        val sent = suspendCoroutine<V2TIMMessage?> { cont ->
            V2TIMManager.getMessageManager().sendMessage(message, target.receiver, target.groupId, object : V2TIMValueCallback<V2TIMMessage> {
                override fun onSuccess(t: V2TIMMessage?) = cont.resume(t)

                override fun onError(code: Int, desc: String?) {
                    Logger.e(TAG, "sendMessage failed: target=$target, code=$code, desc=${desc.orEmpty()}")
                    cont.resume(null)
                }
            })
        } ?: return null
        // The sent message is cached for later revoke and lookups, and mapped with the caller's
        // conversation id as its target.
        cacheMessage(sent)
        return sent.toChatMessage(conversationId, loggedInImUserId)
    }

    suspend fun revokeMessage(messageId: String): Boolean {
        // A message missing from both the cache and the SDK cannot be revoked and gives false.
        val message = findMessage(messageId) ?: return false
        // True only when the SDK reports success; the error is logged by awaitCallback.
        return awaitCallback("revokeMessage messageId=$messageId") {
            V2TIMManager.getMessageManager().revokeMessage(message, it)
        } == null
    }

    /** Creates the group (an existing one is kept), joins it (a member stays one), then reads its profile. */
    suspend fun joinOrCreatePublicGroup(groupId: String, groupName: String): IMGroupProfile? {
        // A blank group id gives null with no SDK call.
        val id = groupId.trim()
        if (id.isBlank()) return null
        val groups = V2TIMManager.getGroupManager()
        // The name falls back to the group id when blank. Create, join and the profile read run in
        // this order, each waiting for the one before.
        suspendCoroutine { cont -> groups.createGroup(id, groupName.trim().ifBlank { id }, CreatePublicGroupCallback(cont, id)) }
        suspendCoroutine { cont -> groups.joinGroup(id, JoinGroupCallback(cont, id)) }
        return getGroupProfile(id)
    }

    suspend fun getGroupProfile(groupId: String): IMGroupProfile? {
        val id = groupId.trim()
        // The profile is read through getGroupsInfo with a one-id list; GroupProfileCallback gives
        // the result.
        return suspendCoroutine { cont -> V2TIMManager.getGroupManager().getGroupsInfo(listOf(id), GroupProfileCallback(cont, id)) }
    }

    /** Every member, page by page until nextSeq is 0; a failed page ends the list there. */
    suspend fun getGroupMembers(groupId: String): List<IMGroupMemberProfile> {
        val id = groupId.trim()
        val members = mutableListOf<V2TIMGroupMemberFullInfo>()
        var nextSeq = 0L
        do {
            // The sequence is copied into a val so the callback gets the value for this round.
            val seq = nextSeq
            val page = suspendCoroutine<GroupMemberPage?> { cont ->
                V2TIMManager.getGroupManager().getGroupMemberList(id, seq, FetchGroupMemberPageCallback(cont, id, seq))
            } ?: break
            members += page.members
            nextSeq = page.nextSeq
        } while (nextSeq != 0L)
        // User ids are stripped of prefixes; nickname and face URL are trimmed, with null read as
        // blank.
        return members.map {
            IMGroupMemberProfile(
                userId = stripTencentPrefix(it.userID.orEmpty()),
                nickName = it.nickName.orEmpty().trim(),
                faceUrl = it.faceUrl.orEmpty().trim(),
            )
        }
    }

    suspend fun getUserProfiles(userIds: Collection<String>): List<IMUserProfile> {
        // Ids are prefixed and then deduplicated, so "7" and "user_7" may give one lookup; an
        // empty list makes no SDK call.
        val imUserIds = userIds.map(TrimUserId).filter(NotBlankUserId).map(UserIdPrefixer).distinct()
        if (imUserIds.isEmpty()) return emptyList()
        return suspendCoroutine { cont -> V2TIMManager.getInstance().getUsersInfo(imUserIds, UserProfilesCallback(cont, imUserIds)) }
    }

    suspend fun quitGroup(groupId: String): Boolean {
        val id = groupId.trim()
        // True only when the SDK reports success.
        return awaitCallback("quitGroup groupId=$id") { V2TIMManager.getGroupManager().quitGroup(id, it) } == null
    }

    /** A null announcement leaves the group's announcement as it is. */
    suspend fun updateGroupAnnouncement(groupId: String, announcement: String?): Boolean {
        val id = groupId.trim()
        // Only the group id and announcement are set on a fresh info object, so setGroupInfo
        // receives no other fields.
        val info = V2TIMGroupInfo().apply {
            groupID = id
            setNotification(announcement)
        }
        return suspendCoroutine { cont -> V2TIMManager.getGroupManager().setGroupInfo(info, UpdateGroupAnnouncementCallback(cont, id)) }
    }

    /** Remembers that this user removed these members, so the kick tip that follows reads as a kick. */
    fun markPendingGroupMemberKicked(groupId: String, memberIds: Collection<String>) {
        // Adds to any set already stored for the group; earlier hints are kept.
        pendingKicks.merge(groupKey(groupId), memberIds.map(::memberKey).toSet()) { old, new -> old + new }
    }

    /** Remembers who invited these members, for an invite tip that names no operator. */
    fun markPendingGroupMemberInvited(groupId: String, memberIds: Collection<String>, inviterDisplayName: String) {
        // Each member key maps to the trimmed inviter name; when a key repeats, the last one wins.
        // When merged, new names overwrite old ones for the same member.
        val invites = memberIds.associate { memberKey(it) to inviterDisplayName.trim() }
        pendingInvites.merge(groupKey(groupId), invites) { old, new -> old + new }
    }

    /**
     * Returns the inviter recorded for the first target that has one, or blank; a recorded blank
     * name also comes back as blank.
     */
    fun findPendingGroupMemberInviteOperatorName(groupId: String, targetUserIds: List<String>): String {
        val invites = pendingInvites[groupKey(groupId)] ?: return ""
        return targetUserIds.firstNotNullOfOrNull { invites[memberKey(it)] }.orEmpty()
    }

    fun hasPendingGroupMemberKickHint(groupId: String, targetUserIds: List<String>): Boolean {
        val kicked = pendingKicks[groupKey(groupId)] ?: return false
        // True when any target was recorded as removed by this user in that group.
        return targetUserIds.any { memberKey(it) in kicked }
    }

    /**
     * Removes up to four group prefixes and lowercases, so "GROUP_Abc" and "group_abc" share the
     * key "abc".
     */
    private fun groupKey(groupId: String): String = stripAllGroupPrefixes(groupId).lowercase()

    /**
     * Removes lobster_ or user_ and lowercases, so "user_Bob" becomes "bob".
     */
    private fun memberKey(userId: String): String = stripTencentPrefix(userId).lowercase()

    internal fun cacheMessage(message: V2TIMMessage) {
        // Messages with no SDK id cannot be looked up, so they are not cached.
        val id = message.msgID ?: return
        synchronized(messageCache) { messageCache[id] = message }
    }

    /** The message as it reads once revoked. */
    internal fun mapToRetractedMessage(message: V2TIMMessage): Message? =
        message.toChatMessage(currentImUserId = loggedInImUserId)?.copy(isRetracted = true)

    private suspend fun findMessage(messageId: String): V2TIMMessage? {
        val id = messageId.trim()
        // The cache is checked first under its lock. On a miss the SDK lookup runs, and its result
        // is not added to the cache here.
        synchronized(messageCache) { messageCache[id] }?.let { return it }
        return suspendCoroutine { cont ->
            V2TIMManager.getMessageManager().findMessages(listOf(id), FindMessageByIdCallback(cont, id))
        }
    }

    /** Runs an SDK call; null when it succeeded, else its error, which is logged. */
    private suspend fun awaitCallback(what: String, start: (V2TIMCallback) -> Unit): String? =
        suspendCoroutine { cont ->
            start(object : V2TIMCallback {
                override fun onSuccess() = cont.resume(null)

                override fun onError(code: Int, desc: String?) {
                    // The error string holds the call description plus the SDK code and desc;
                    // callers treat any non-null result as failure.
                    val error = "$what failed: code=$code, desc=${desc.orEmpty()}"
                    Logger.e(TAG, error)
                    cont.resume(error)
                }
            })
        }
}
