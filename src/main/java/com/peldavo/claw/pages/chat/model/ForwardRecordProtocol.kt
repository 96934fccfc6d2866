/*
 * Converts merge-forward bundles, which are nested lists of forwarded chat items, to and from a
 * text chat message that ends in a marker-prefixed JSON payload. Incoming JSON goes through
 * parseMergeForwardBundle and parseMergeForwardBundleElement, which search the object itself,
 * known wrapper fields and JSON held in strings. normalizeMergeForwardBundle and
 * normalizeMergeForwardItem then trim fields, fill defaults and drop null or too-deep entries. For
 * sending, mergeForwardBundleToForwardRecordPayload normalizes the bundle and maps each item to a
 * typed payload item with a localized summary. encodeForwardRecordContentFromMergeForwardBundle
 * then joins the title, preview lines, footer and encoded payload, and one shared Gson instance
 * serializes every step.
 */
package com.peldavo.claw.pages.chat.model

import com.peldavo.claw.R
import com.peldavo.claw.common.i18n.L10n
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.Instant

/**
 * parseForwardRecordPayload looks for this marker in message text, because
 * encodeForwardRecordPayload writes it directly in front of the payload JSON.
 */
const val FORWARD_RECORD_PREFIX = "[[FORWARD_RECORD_V2]]"
const val MERGE_FORWARD_KIND = "merge_forward"

private val forwardRecordGson = Gson()
/**
 * Normalization adds one level per bundle and one per item. Take a top bundle at depth 0: its
 * items are at 1, a nested bundle at 2, its items at 3 and a second nested bundle at 4. That
 * bundle's items would be at 5, so they are dropped, it ends up empty and it is discarded.
 */
private const val MERGE_FORWARD_MAX_DEPTH = 4

fun encodeForwardRecordPayload(payload: ForwardRecordPayload): String {
    return "$FORWARD_RECORD_PREFIX${forwardRecordGson.toJson(payload)}"
}

fun parseForwardRecordPayload(content: String): ForwardRecordPayload? {
    // The payload is always appended after the title, preview and footer, so the first marker
    // whose remainder reads as one whole JSON payload is the one that precedes the JSON.
    var markerIndex = content.indexOf(FORWARD_RECORD_PREFIX)
    // After a failed candidate, the search resumes one character past that marker. A marker that
    // appears inside the title or preview text is therefore skipped in favour of a later one.
    while (markerIndex >= 0) {
        val raw = content.substring(markerIndex + FORWARD_RECORD_PREFIX.length).trim()
        if (raw.isNotBlank()) {
            // A Gson exception or a null result only moves on to the next marker.
            runCatching { forwardRecordGson.fromJson(raw, ForwardRecordPayload::class.java) }.getOrNull()?.let { return it }
        }
        markerIndex = content.indexOf(FORWARD_RECORD_PREFIX, markerIndex + 1)
    }
    return null
}

fun encodeMergeForwardBundle(bundle: MergeForwardBundle): String {
    // If normalization rejects the bundle, the raw bundle is serialized as given.
    val normalized = normalizeMergeForwardBundle(bundle) ?: bundle
    return forwardRecordGson.toJson(normalized)
}

fun parseMergeForwardBundle(raw: String): MergeForwardBundle? {
    val source = raw.trim()
    if (source.isBlank()) return null
    // Malformed JSON yields null here instead of throwing.
    val root = runCatching { JsonParser.parseString(source) }.getOrNull() ?: return null
    return parseMergeForwardBundleElement(root, depth = 0)
}

/**
 * Returns null when kind is not exactly merge_forward after trimming or when no item survives. A
 * non-positive or missing count is replaced by the surviving item count, so count 0 with three
 * valid items becomes 3.
 */
fun normalizeMergeForwardBundle(bundle: MergeForwardBundle?, depth: Int = 0): MergeForwardBundle? {
    if (bundle == null || depth > MERGE_FORWARD_MAX_DEPTH) return null
    val kind = bundle.kind?.trim().orEmpty()
    if (kind != MERGE_FORWARD_KIND) return null
    val normalizedItems = bundle.items
        .orEmpty()
        .mapIndexedNotNull { index: Int, item: MergeForwardItem? ->
            normalizeMergeForwardItem(item, index, depth + 1)
        }
    if (normalizedItems.isEmpty()) return null
    return MergeForwardBundle(
        kind = MERGE_FORWARD_KIND,
        title = bundle.title?.trim().orEmpty(),
        count = bundle.count?.takeIf { it > 0 } ?: normalizedItems.size,
        items = normalizedItems,
    )
}

fun buildMergeForwardCustomDesc(bundle: MergeForwardBundle): String {
    // When normalization fails, this counts the raw list, null entries included.
    val count = normalizeMergeForwardBundle(bundle)?.count ?: bundle.items.orEmpty().size
    // A hard-coded keyword is used when the localized footer is blank.
    val keyword = L10n.text(R.string.pages_chat_forward_record_footer).trim().ifBlank { "[聊天记录]" }
    return "$keyword $count"
}

fun encodeForwardRecordContentFromMergeForwardBundle(bundle: MergeForwardBundle): String {
    // Returns an empty string when the bundle cannot produce any payload item.
    val payload = mergeForwardBundleToForwardRecordPayload(bundle) ?: return ""
    val preview = payload.items.joinToString("\n") { "${it.senderName}: ${it.summary}" }
    // Blank parts are dropped, so a missing title leaves no empty line. The payload stays last,
    // which is the layout parseForwardRecordPayload expects.
    return listOf(
        payload.title,
        preview,
        L10n.text(R.string.pages_chat_forward_record_footer),
        encodeForwardRecordPayload(payload),
    ).map(String::trim).filter(String::isNotBlank).joinToString("\n")
}

fun mergeForwardBundleToForwardRecordPayload(bundle: MergeForwardBundle): ForwardRecordPayload? {
    val normalized = normalizeMergeForwardBundle(bundle) ?: return null
    val title = buildForwardRecordTitle(normalized.title.orEmpty())
    // An item whose summary comes out blank is left out of the payload.
    val items = normalized.items.orEmpty().mapNotNull { item ->
        val messageType = mergeForwardItemMessageType(item)
        val summary = mergeForwardItemSummary(item, messageType)
        if (summary.isBlank()) {
            null
        } else {
            ForwardRecordPayloadItem(
                senderName = mergeForwardItemSenderName(item),
                summary = summary,
                messageType = messageType.name,
                timestamp = parseMergeForwardTimestampMillis(item.timestamp.orEmpty()),
                voiceUrl = if (messageType == MessageType.VOICE) item.url?.trim().orEmpty() else "",
                voiceDurationMs = if (messageType == MessageType.VOICE) {
                    (item.voiceMeta?.second ?: 0L).coerceAtLeast(0L) * 1000L
                } else {
                    0L
                },
                imagePreviewUrl = if (messageType == MessageType.IMAGE) item.url?.trim().orEmpty() else "",
                imageWidth = if (messageType == MessageType.IMAGE) (item.imageMeta?.width ?: 0).coerceAtLeast(0) else 0,
                imageHeight = if (messageType == MessageType.IMAGE) (item.imageMeta?.height ?: 0).coerceAtLeast(0) else 0,
                fileName = if (messageType == MessageType.FILE) item.fileName?.trim().orEmpty() else "",
                fileSize = if (messageType == MessageType.FILE) (item.fileSize ?: 0L).coerceAtLeast(0L) else 0L,
                fileUrl = if (messageType == MessageType.FILE) item.url?.trim().orEmpty() else "",
                fileMimeType = if (messageType == MessageType.FILE) "application/octet-stream" else "",
            )
        }
    }
    // Null when every item was dropped, which callers treat as nothing to encode.
    if (items.isEmpty()) return null
    return ForwardRecordPayload(
        title = title,
        items = items,
    )
}

/**
 * Voice maps to "audio", and any type without its own branch, TEXT included, becomes "text".
 */
fun androidMessageTypeToMergeForwardType(type: MessageType): String {
    return when (type) {
        MessageType.IMAGE -> "image"
        MessageType.VIDEO -> "video"
        MessageType.FILE -> "file"
        MessageType.VOICE -> "audio"
        else -> "text"
    }
}

/**
 * Matching is trimmed and case-insensitive, and null or unknown values fall back to TEXT. For
 * example, "TIMSoundElem" becomes VOICE, which androidMessageTypeToMergeForwardType writes back as
 * "audio".
 */
fun mergeForwardTypeToMessageType(rawType: String?): MessageType {
    return when (rawType?.trim()?.lowercase().orEmpty()) {
        "image", "timimageelem" -> MessageType.IMAGE
        "video", "timvideofileelem" -> MessageType.VIDEO
        "file", "timfileelem" -> MessageType.FILE
        "audio", "sound", "voice", "timsoundelem" -> MessageType.VOICE
        else -> MessageType.TEXT
    }
}

/**
 * index is the position in the original list, null entries included, so a missing id on the third
 * entry becomes "merge-item-2".
 */
private fun normalizeMergeForwardItem(item: MergeForwardItem?, index: Int, depth: Int): MergeForwardItem? {
    if (item == null || depth > MERGE_FORWARD_MAX_DEPTH) return null
    val nestedForward = normalizeMergeForwardBundle(item.mergeForward, depth = depth + 1)
    // An item carrying a valid nested bundle is labelled "custom", which
    // mergeForwardTypeToMessageType later reads as TEXT.
    val type = if (nestedForward != null) {
        "custom"
    } else {
        androidMessageTypeToMergeForwardType(mergeForwardTypeToMessageType(item.type))
    }
    return MergeForwardItem(
        id = item.id?.trim().orEmpty().ifBlank { "merge-item-$index" },
        sender = item.sender?.trim().orEmpty(),
        senderName = item.senderName?.trim().orEmpty(),
        senderAvatar = item.senderAvatar?.trim().orEmpty(),
        isSent = item.isSent,
        type = type,
        content = item.content?.trim().orEmpty(),
        url = item.url?.trim().orEmpty(),
        fileName = item.fileName?.trim().orEmpty(),
        fileSize = (item.fileSize ?: 0L).coerceAtLeast(0L),
        imageMeta = item.imageMeta,
        videoMeta = item.videoMeta,
        voiceMeta = item.voiceMeta,
        timestamp = item.timestamp?.trim().orEmpty().ifBlank { Instant.now().toString() },
        mergeForward = nestedForward,
    )
}

// Looks for a merge-forward bundle directly, in known wrapper fields, or inside JSON encoded as a string.
private fun parseMergeForwardBundleElement(element: JsonElement?, depth: Int): MergeForwardBundle? {
    if (element == null || depth > MERGE_FORWARD_MAX_DEPTH) return null
    if (element.isJsonPrimitive) {
        // Only strings starting with a brace or bracket are parsed again, one level deeper, and
        // numbers or plain text give null.
        val raw = runCatching { element.asString }.getOrDefault("").trim()
        if (raw.startsWith("{") || raw.startsWith("[")) {
            val parsedRoot = runCatching { JsonParser.parseString(raw) }.getOrNull() ?: return null
            return parseMergeForwardBundleElement(parsedRoot, depth = depth + 1)
        }
        return null
    }
    if (!element.isJsonObject) return null
    val obj = element.asJsonObject

    if (stringField(obj, "kind") == MERGE_FORWARD_KIND) {
        // If an object declares the kind but fails normalization, the search goes on through the
        // wrapper fields below.
        val direct = runCatching { forwardRecordGson.fromJson<MergeForwardBundle>(obj, MergeForwardBundle::class.java) }.getOrNull()
        normalizeMergeForwardBundle(direct)?.let { return it }
    }

    // These wrappers may hold an object or a JSON string, and both are handled by the recursive
    // call.
    listOf("mergeForward", "merge_forward", "customData", "custom").forEach { key ->
        obj.get(key)?.let { nested ->
            val parsed = parseMergeForwardBundleElement(nested, depth = depth + 1)
            if (parsed != null) return parsed
        }
    }

    // These keys are only read when they hold a string, which is parsed as a fresh document
    // through parseMergeForwardBundle.
    listOf("data", "content", "payload", "description").forEach { key ->
        val nested = obj.get(key)
        val raw = if (nested != null && nested.isJsonPrimitive) nested.asString?.trim().orEmpty() else ""
        if (raw.startsWith("{") || raw.startsWith("[")) {
            parseMergeForwardBundle(raw)?.let { return it }
        }
    }
    return null
}

/**
 * Absent, non-primitive or unreadable values all read as an empty string.
 */
private fun stringField(obj: JsonObject, key: String): String {
    val value = obj.get(key) ?: return ""
    if (!value.isJsonPrimitive) return ""
    return runCatching { value.asString }.getOrDefault("").trim()
}

/**
 * A blank title becomes the localized keyword. A title that already contains any keyword, ignoring
 * case, is kept as is. Any other title, such as "Team", is wrapped by the localized title format.
 */
private fun buildForwardRecordTitle(rawTitle: String): String {
    val title = rawTitle.trim()
    val keywordCandidates = listOf(
        L10n.text(R.string.pages_chat_forward_record_keyword),
        L10n.text(R.string.pages_chat_forward_record_keyword_legacy),
        "Chat Record",
        "Chat history",
        "聊天记录",
    ).map(String::trim).filter(String::isNotBlank)
    if (title.isBlank()) return L10n.text(R.string.pages_chat_forward_record_keyword)
    if (keywordCandidates.any { keyword -> title.contains(keyword, ignoreCase = true) }) {
        return title
    }
    return L10n.text(R.string.pages_chat_forward_record_title_format, title)
}

/**
 * The sender falls back from display name to sender id, then to a localized user or other label
 * chosen by isSent.
 */
private fun mergeForwardItemSenderName(item: MergeForwardItem): String {
    return item.senderName?.trim().orEmpty()
        .ifBlank { item.sender?.trim().orEmpty() }
        .ifBlank {
            if (item.isSent == true) {
                L10n.text(R.string.pages_chat_sender_user)
            } else {
                L10n.text(R.string.pages_chat_sender_other)
            }
        }
}

private fun mergeForwardItemMessageType(item: MergeForwardItem): MessageType {
    // A nested forward is shown as a text line whose summary is the forward footer.
    if (item.mergeForward != null) return MessageType.TEXT
    return mergeForwardTypeToMessageType(item.type)
}

private fun mergeForwardItemSummary(item: MergeForwardItem, messageType: MessageType): String {
    if (item.mergeForward != null) return L10n.text(R.string.pages_chat_forward_record_footer)
    return when (messageType) {
        MessageType.IMAGE -> L10n.text(R.string.pages_chat_summary_image)
        MessageType.VIDEO -> L10n.text(R.string.pages_chat_summary_video)
        // Files show their trimmed name, or the generic file label when the name is blank.
        MessageType.FILE -> item.fileName?.trim().orEmpty().ifBlank { L10n.text(R.string.pages_chat_summary_file) }
        MessageType.VOICE -> L10n.text(R.string.pages_chat_summary_voice)
        else -> item.content?.trim().orEmpty()
            .ifBlank { item.fileName?.trim().orEmpty() }
            .ifBlank { L10n.text(R.string.pages_chat_forward_record_footer) }
    }
}

/**
 * Blank input or text that is neither a number nor an ISO-8601 instant gives 0. Numbers are scaled
 * by the rule below, so 5 becomes 5000 while 12000000000 is kept as milliseconds.
 */
private fun parseMergeForwardTimestampMillis(raw: String): Long {
    val text = raw.trim()
    if (text.isBlank()) return 0L
    text.toLongOrNull()?.let { value ->
        // Numeric values below 10^10 are treated as epoch seconds.
        return if (value < 10_000_000_000L) value * 1000L else value
    }
    return runCatching { Instant.parse(text).toEpochMilli() }.getOrDefault(0L)
}
