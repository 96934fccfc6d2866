/*
 * Builds and parses work-progress marker strings, trimming the text on encode. Parsing returns
 * null for any text that is not a usable marker.
 */
package com.peldavo.claw.pages.chat.model

// ---------------------------------------------------------------------------
// Work-Progress marker protocol
// Encodes: [[WORK_PROGRESS]]{0|1}|显示文本
// 0/1 表示是否携带产物
// ---------------------------------------------------------------------------

const val WORK_PROGRESS_MARKER_PREFIX = "[[WORK_PROGRESS]]"

fun encodeWorkProgressMarkerPayload(content: String, hasArtifact: Boolean): String {
    val flag = if (hasArtifact) "1" else "0"
    return WORK_PROGRESS_MARKER_PREFIX + flag + "|" + content.trim()
}

fun parseWorkProgressMarkerPayload(content: String): WorkProgressMarkerPayload? {
    val raw = content.trim()
    if (!raw.startsWith(WORK_PROGRESS_MARKER_PREFIX)) return null
    val body = raw.removePrefix(WORK_PROGRESS_MARKER_PREFIX)
    val separator = body.indexOf('|')
    // With no flag, as in "[[WORK_PROGRESS]]|done", the separator is at 0, so the marker is
    // rejected.
    if (separator <= 0) return null
    // Any flag other than "1", whether "0" or junk, means no artifact.
    val hasArtifact = body.substring(0, separator).trim() == "1"
    val progressText = body.substring(separator + 1).trim()
    // A marker with neither text nor artifact carries nothing, so "0|" is dropped while "1|" is
    // kept with empty text.
    if (progressText.isBlank() && !hasArtifact) return null
    return WorkProgressMarkerPayload(
        content = progressText,
        hasArtifact = hasArtifact
    )
}
