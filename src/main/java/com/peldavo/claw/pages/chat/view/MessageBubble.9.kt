package com.peldavo.claw.pages.chat.view

import com.peldavo.claw.R
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.pages.chat.model.FileMeta
import com.peldavo.claw.pages.chat.model.ForwardRecordPayloadItem
import com.peldavo.claw.pages.chat.model.MessageType
import com.peldavo.claw.pages.chat.model.VoiceMeta
import com.peldavo.claw.pages.chat.model.parseForwardRecordPayload
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// This part of the file holds the forward-record helpers: they read a forwarded
// chat record, in its payload or plain-text form, into a card with its items,
// and they normalise titles, keywords and footer markers.

private fun parseForwardRecordCard(content: String): ForwardRecordCard? {
    parseForwardRecordPayload(content)?.let { payload ->
        val items = payload.items.orEmpty().mapNotNull { item: ForwardRecordPayloadItem ->
            val sender = safeTrim(item.senderName)
            val summary = safeTrim(item.summary)
            // Items without a sender or a summary are skipped.
            if (sender.isBlank() || summary.isBlank()) {
                return@mapNotNull null
            }
            val messageType = parseForwardRecordMessageType(safeTrim(item.messageType))
            val voiceUrl = safeTrim(item.voiceUrl)
            val voice = if (messageType == MessageType.VOICE && voiceUrl.isNotBlank()) {
                VoiceMeta(
                    durationMs = item.voiceDurationMs.coerceAtLeast(0L),
                    url = voiceUrl,
                    waveformKey = "forward_voice_${item.timestamp}_${sender.hashCode()}",
                )
            } else {
                null
            }
            val file = if (messageType == MessageType.FILE) {
                val fileName = safeTrim(item.fileName)
                val fileUrl = safeTrim(item.fileUrl)
                val fileMimeType = safeTrim(item.fileMimeType)
                // A file entry needs a name or a URL. A negative size is clamped to 0.
                if (fileName.isNotBlank() || fileUrl.isNotBlank()) {
                    FileMeta(
                        name = fileName,
                        size = item.fileSize.coerceAtLeast(0L),
                        url = fileUrl,
                        mimeType = fileMimeType,
                    )
                } else {
                    null
                }
            } else {
                null
            }
            ForwardRecordItem(
                senderName = sender,
                summary = summary,
                timestamp = if (item.timestamp > 0L) {
                    // The time is formatted in the device's default time zone. A timestamp of zero
                    // or less shows no time.
                    SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(item.timestamp))
                } else {
                    ""
                },
                messageType = messageType,
                voice = voice,
                messageTimestamp = item.timestamp,
                imagePreviewUrl = safeTrim(item.imagePreviewUrl),
                imageWidth = item.imageWidth.takeIf { it > 0 },
                imageHeight = item.imageHeight.takeIf { it > 0 },
                file = file,
            )
        }
        // The title is chosen in this order: the normalised payload title, then the raw payload
        // title if it is not blank, then the first content line if it normalises. With no title,
        // the plain-text parsing below runs instead.
        if (items.isNotEmpty()) {
            (normalizeForwardRecordTitle(safeTrim(payload.title))
                ?: safeTrim(payload.title).takeIf { it.isNotBlank() }
                ?: normalizeForwardRecordTitle(content.replace("\r\n", "\n").lineSequence().firstOrNull().orEmpty()))
                ?.let {
                    return ForwardRecordCard(
                        title = it,
                        items = items,
                    )
                }
        }
    }

    // In the plain-text form, CRLF is normalised, lines are trimmed, and blank and marker lines
    // are dropped.
    val lines = content.replace("\r\n", "\n")
        .split('\n')
        .map { it.trim() }
        .filter { it.isNotBlank() && !it.startsWith("[[FORWARD_RECORD_V2]]") }
    // At least a title line and one body line are needed.
    if (lines.size < 2) {
        return null
    }

    val title = normalizeForwardRecordTitle(lines.first()) ?: return null
    val bodyLines = lines.drop(1).toMutableList()
    val footerMarkers = forwardRecordFooterMarkers()
    var modernMode = false
    // A footer marker on the last line, matched ignoring case, selects the sender-colon format.
    // The marker is removed before parsing.
    if (bodyLines.lastOrNull()?.let { last -> footerMarkers.any { it.equals(last, ignoreCase = true) } } == true) {
        modernMode = true
        bodyLines.removeAt(bodyLines.lastIndex)
    }
    if (bodyLines.isEmpty()) {
        return null
    }

    // If no line parses in the sender-colon format, the legacy header format is tried on the same
    // lines.
    if (modernMode) {
        val recordItems = parseModernForwardRecordItems(bodyLines)
        if (recordItems.isNotEmpty()) {
            return ForwardRecordCard(title = title, items = recordItems)
        }
    }

    val fallbackItems = parseLegacyForwardRecordItems(bodyLines)
    return fallbackItems.takeIf { it.isNotEmpty() }?.let { ForwardRecordCard(title = title, items = it) }
}

// Trims a possibly missing payload field, treating null as an empty string.
private fun safeTrim(value: String?): String {
    return value?.trim() ?: ""
}

private fun normalizeForwardRecordTitle(raw: String): String? {
    // One leading "[" and one trailing "]" are stripped. The title must then end with a keyword.
    val trimmed = raw.removePrefix("[").removeSuffix("]").trim()
    val keywords = forwardRecordTitleKeywords()
    if (!keywords.any { trimmed.contains(it, ignoreCase = true) }) {
        return null
    }
    if (!keywords.any { trimmed.endsWith(it, ignoreCase = true) }) {
        return null
    }
    return trimmed
}

/**
 * Blank translations are dropped, because every string ends with an empty one and would pass as a
 * title.
 */
private fun forwardRecordTitleKeywords(): List<String> {
    return listOf(
        L10n.text(R.string.pages_chat_forward_record_keyword),
        L10n.text(R.string.pages_chat_forward_record_keyword_legacy),
    ).map { it.trim() }
        .filter { it.isNotBlank() }
        .distinct()
}

private fun forwardRecordFooterMarkers(): List<String> {
    return listOf(
        L10n.text(R.string.pages_chat_forward_record_footer),
        L10n.text(R.string.pages_chat_forward_record_footer_legacy),
    ).map { it.trim() }
        .filter { it.isNotBlank() }
        .distinct()
}

private fun parseModernForwardRecordItems(lines: List<String>): List<ForwardRecordItem> {
    return lines.mapNotNull { line ->
        val separator = line.indexOf('：').takeIf { it > 0 }
            ?: line.indexOf(':').takeIf { it > 0 }
        val sender: String
        val summary: String
        if (separator != null) {
            sender = line.substring(0, separator).trim()
            summary = line.substring(separator + 1).trim()
        } else {
            return@mapNotNull null
        }
        if (sender.isBlank() || summary.isBlank()) {
            return@mapNotNull null
        }
        ForwardRecordItem(
            senderName = sender,
            summary = summary,
        )
    }
}

private fun parseForwardRecordMessageType(raw: String): MessageType {
    // Unknown or blank type names fall back to TEXT.
    return MessageType.entries.firstOrNull { it.name.equals(raw.trim(), ignoreCase = true) }
        ?: MessageType.TEXT
}

private fun parseLegacyForwardRecordItems(lines: List<String>): List<ForwardRecordItem> {
    val items = mutableListOf<ForwardRecordItem>()
    // A header is a sender, two or more spaces, then "MM-dd HH:mm". For example, "Bob  03-14
    // 09:30" followed by "hello" gives sender "Bob" and summary "hello".
    val timePattern = Regex("^(.+?)\\s{2,}(\\d{2}-\\d{2}\\s+\\d{2}:\\d{2})$")
    var index = 0
    while (index < lines.size) {
        val match = timePattern.find(lines[index])
        if (match != null && index + 1 < lines.size) {
            val sender = match.groupValues[1].trim()
            val timestamp = match.groupValues[2].trim()
            val summary = lines[index + 1].trim()
            if (sender.isNotBlank() && summary.isNotBlank()) {
                items += ForwardRecordItem(
                    senderName = sender,
                    summary = summary,
                    timestamp = timestamp,
                )
            }
            // A header and its summary line are consumed together even when the item is dropped. A
            // header on the last line never pairs.
            index += 2
            continue
        }
        index++
    }
    return items
}
