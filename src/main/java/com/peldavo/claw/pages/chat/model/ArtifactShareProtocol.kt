/*
 * Packs an artifact share into chat message text and reads it back. Encoding writes the display
 * text, a newline, the marker and the payload as Gson JSON. Parsing takes the JSON after the last
 * marker and uses the text before it as a fallback display text. When the parsed size is not
 * positive, it looks for a size under several key spellings in the raw JSON. Both directions pass
 * through the same normalization, which fills blank names and titles and clamps negative counts to
 * zero.
 */
package com.peldavo.claw.pages.chat.model

import com.peldavo.claw.R
import com.peldavo.claw.common.i18n.L10n
import com.google.gson.Gson
import org.json.JSONObject
import java.util.Locale
import kotlin.math.roundToLong

/**
 * Separates the human-readable text from the JSON payload; parsing looks only at its last
 * occurrence.
 */
const val ARTIFACT_SHARE_PREFIX = "[[ARTIFACT_SHARE_V1]]"

private val artifactShareGson = Gson()
/**
 * Tried in this order, and the first key giving a positive size wins; string values such as size
 * labels go through parseFileSizeText.
 */
private val ARTIFACT_FILE_SIZE_KEYS = arrayOf(
    "fileSize",
    "file_size",
    "fileSizeBytes",
    "file_size_bytes",
    "sizeBytes",
    "size_bytes",
    "contentLength",
    "content_length",
    "bytes",
    "size",
    "sizeLabel",
    "size_label",
)
/**
 * parseFileSizeText reads group 1 of a full match as the number and group 2 as the unit.
 */
private val FILE_SIZE_TEXT_REGEX = (
    ""
    ).toRegex()

fun encodeArtifactSharePayload(payload: ArtifactSharePayload): String {
    // An empty fallback means a blank display text becomes the localized default or name-based
    // title, so the text before the marker is never empty.
    val normalizedPayload = payload.normalizeWithFallback(fallbackDisplayText = "")
    val displayText = normalizedPayload.displayText
    val payloadJson = artifactShareGson.toJson(normalizedPayload)
    return buildString {
        append(displayText)
        append('\n')
        append(ARTIFACT_SHARE_PREFIX)
        append(payloadJson)
    }
}

fun parseArtifactSharePayload(content: String): ArtifactSharePayload? {
    // Using the last marker means an earlier copy of the marker inside the display text is treated
    // as plain text.
    val markerIndex = content.lastIndexOf(ARTIFACT_SHARE_PREFIX)
    if (markerIndex < 0) {
        return null
    }
    val payloadRaw = content.substring(markerIndex + ARTIFACT_SHARE_PREFIX.length).trim()
    if (payloadRaw.isBlank()) {
        return null
    }
    // Used only when the JSON's own displayText is blank.
    val fallbackDisplayText =
        content
            .substring(0, markerIndex)
            .trim()

    // Malformed JSON or any failure while reading the size makes the whole parse return null
    // instead of throwing.
    val parsed =
        runCatching {
            val raw = artifactShareGson.fromJson(payloadRaw, ArtifactSharePayload::class.java)
            val resolvedFileSize = resolveArtifactShareFileSize(payloadRaw, raw.fileSize)
            // A copy is made only when the size resolved from the raw JSON differs from the
            // clamped parsed value.
            if (resolvedFileSize == raw.fileSize.coerceAtLeast(0L)) raw else raw.copy(fileSize = resolvedFileSize)
        }.getOrNull()
    return parsed?.normalizeWithFallback(fallbackDisplayText)
}

/**
 * Returns null when there is no payload or its display text trims to blank.
 */
fun extractArtifactShareDisplayText(content: String): String? {
    return parseArtifactSharePayload(content)?.displayText?.trim()?.takeIf { it.isNotBlank() }
}

/**
 * Example: artifactName " ", fileName "a.pdf" and a blank displayText and fallback give
 * artifactName "a.pdf" and the title format filled with "a.pdf".
 */
private fun ArtifactSharePayload.normalizeWithFallback(fallbackDisplayText: String): ArtifactSharePayload {
    val resolvedArtifactName =
        artifactName
            .trim()
            .ifBlank { fileName.trim() }
    val resolvedDisplayText =
        displayText
            .trim()
            .ifBlank { fallbackDisplayText.trim() }
            .ifBlank {
                if (resolvedArtifactName.isBlank()) {
                    L10n.text(R.string.pages_artifact_share_default_title)
                } else {
                    L10n.text(R.string.pages_artifact_share_title_format, resolvedArtifactName)
                }
            }
    return copy(
        displayText = resolvedDisplayText,
        artifactName = resolvedArtifactName,
        fileSize = fileSize.coerceAtLeast(0L),
        sourceArtifactsCount = sourceArtifactsCount.coerceAtLeast(0),
    )
}

// Falls back to size fields in the raw JSON (top level, then "artifact") when the parsed size is missing.
private fun resolveArtifactShareFileSize(
    rawJson: String,
    parsedFileSize: Long,
): Long {
    // Zero or negative sizes count as missing and trigger the raw JSON scan.
    if (parsedFileSize > 0L) {
        return parsedFileSize.coerceAtLeast(0L)
    }
    // If the raw text cannot be parsed as a JSONObject, the size resolves to 0.
    return runCatching {
        val root = JSONObject(rawJson)
        val direct = root.firstPositiveLongField(*ARTIFACT_FILE_SIZE_KEYS)
        if (direct != null) {
            direct
        } else {
            // The nested "artifact" object is checked only when no top-level key gives a positive
            // size.
            root.optJSONObject("artifact")?.firstPositiveLongField(*ARTIFACT_FILE_SIZE_KEYS) ?: 0L
        }
    }.getOrDefault(0L).coerceAtLeast(0L)
}

/**
 * Absent and JSON-null keys are skipped, and non-positive values let the scan move on to the next
 * key.
 */
private fun JSONObject.firstPositiveLongField(vararg keys: String): Long? {
    keys.forEach { key ->
        if (has(key) && !isNull(key)) {
            val parsed = toPositiveFileSizeOrNull(opt(key))
            if (parsed != null && parsed > 0L) {
                return parsed
            }
        }
    }
    return null
}

/**
 * Numbers are truncated, so 12.9 becomes 12. Values that are neither numbers nor strings yield
 * null.
 */
private fun toPositiveFileSizeOrNull(value: Any?): Long? {
    return when (value) {
        is Number -> value.toLong().takeIf { it > 0 }
        is String -> parseFileSizeText(value).takeIf { it > 0 }
        else -> null
    }
}

private fun parseFileSizeText(raw: String): Long {
    // Commas are removed first, so "1,048,576" becomes 1048576 through the plain integer path
    // below.
    val normalized = raw.trim().replace(",", "")
    if (normalized.isBlank()) {
        return 0L
    }
    // A plain integer string is returned as is, and the caller drops it if it is not positive.
    normalized.toLongOrNull()?.let { return it }

    val match = FILE_SIZE_TEXT_REGEX.matchEntire(normalized) ?: return 0L
    val number = match.groupValues.getOrNull(1)?.toDoubleOrNull() ?: return 0L
    val unit = (match.groupValues.getOrNull(2) ?: "").uppercase(Locale.ROOT)
    // Units are binary multiples. For example, a number of 1.5 with the unit "mb" is upper-cased
    // to "MB" and gives 1.5 × 1048576 = 1572864. An unknown unit gives 0.
    val multiplier =
        when (unit) {
            "", "B", "BYTE", "BYTES" -> 1.0
            "K", "KB", "KIB" -> 1024.0
            "M", "MB", "MIB" -> 1024.0 * 1024.0
            "G", "GB", "GIB" -> 1024.0 * 1024.0 * 1024.0
            "T", "TB", "TIB" -> 1024.0 * 1024.0 * 1024.0 * 1024.0
            else -> return 0L
        }
    return (number * multiplier).roundToLong().coerceAtLeast(0L)
}
