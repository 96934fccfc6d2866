/*
 * Extracts a user id or a one-time login token from scanned QR text. Each parser tries its formats
 * in a fixed order, and the first non-blank match wins. For user ids the order is prefix, URL
 * query, JSON and then the path segment. For tokens it is URL query, JSON, the path segment and
 * then a bare-token pattern. Each attempt runs inside runCatching, so a parse exception simply
 * falls through to the next format.
 */
package com.peldavo.claw.common.storage

import android.net.Uri
import org.json.JSONObject
import java.util.Locale

/**
 * 二维码载荷编解码器。
 *
 * 支持两类载荷：
 * 1) 公开 userId（`UNICLAW:USER:..` 或纯 userId）
 * 2) 一次性扫码登录 token（URL or token）
 *
 * 支持本地编码与多种输入格式。
 */
object QrCodePayloadCodec {

    private const val USER_PREFIX = "UNICLAW:USER:"

    /** 用户二维码载荷编码（目前直接用 userId 明文）。 */
    fun buildUserPayload(userCode: String): String {
        return userCode.trim()
    }

    /**
     * 多格式解码用户二维码载荷。
     *
     * 兼容策略：
     * - 前缀 `UNICLAW:USER:` -> 剥离前缀即 userId
     * - deep link query（`user_id`/`userCode` 等）-> 从 URL 解析
     * - JSON -> 从 JSON 字段取 userId
     * - `/user/<userId>` -> 从路径抽取
     * - 以上都不匹配时返回 null
     */
    fun parseUserId(payload: String): String? {
        val raw = payload.trim()
        if (raw.isBlank()) return null

        if (raw.startsWith(USER_PREFIX, ignoreCase = true)) {
            // Example: "UNICLAW:USER: abc" gives "abc". A prefix with nothing after it returns
            // null at once, without trying the other formats.
            return raw.substring(USER_PREFIX.length).trim().takeIf { it.isNotBlank() }
        }

        // Deep link or URL query parameters.
        runCatching {
            // Plain text that is not a hierarchical URI makes getQueryParameter throw. runCatching
            // turns that into null, so the JSON branch is tried next.
            val uri = Uri.parse(raw)
            uri.getQueryParameter("user_id")?.trim()?.takeIf { it.isNotBlank() }
                ?: uri.getQueryParameter("user_code")?.trim()?.takeIf { it.isNotBlank() }
                ?: uri.getQueryParameter("userId")?.trim()?.takeIf { it.isNotBlank() }
                ?: uri.getQueryParameter("userCode")?.trim()?.takeIf { it.isNotBlank() }
        }.getOrNull()?.let { return it }

        // JSON payload format.
        runCatching {
            val json = JSONObject(raw)
            // optString yields an empty string for a missing key, so each ifBlank moves on to the
            // next key. A whitespace-only value also counts as blank.
            json.optString("user_id")
                .ifBlank { json.optString("user_code") }
                .ifBlank { json.optString("userId") }
                .ifBlank { json.optString("userCode") }
                .trim()
                .takeIf { it.isNotBlank() }
        }.getOrNull()?.let { return it }

        // Extract from "/user/{userId}".
        runCatching {
            val lower = raw.lowercase(Locale.ROOT)
            val marker = "/user/"
            val idx = lower.indexOf(marker)
            if (idx >= 0) {
                raw.substring(idx + marker.length)
                    .substringBefore('?')
                    .substringBefore('#')
                    .trim()
                    .takeIf { it.isNotBlank() }
            } else {
                null
            }
        }.getOrNull()?.let { return it }

        return null
    }

    /**
     * 解析扫码登录 token。
     *
     * 兼容 URL query、JSON、`/qrlogin/{token}` 和“直接 token”四种。
     */
    fun parseQrLoginToken(payload: String): String? {
        val raw = payload.trim()
        if (raw.isBlank()) return null

        runCatching {
            val uri = Uri.parse(raw)
            // The first listed key with a non-blank value wins.
            listOf("token", "qr_token", "qrToken").firstNotNullOfOrNull { key ->
                uri.getQueryParameter(key)?.trim()?.takeIf { it.isNotBlank() }
            }
        }.getOrNull()?.let { return it }

        runCatching {
            val json = JSONObject(raw)
            listOf("token", "qr_token", "qrToken").firstNotNullOfOrNull { key ->
                json.optString(key).trim().takeIf { it.isNotBlank() }
            }
        }.getOrNull()?.let { return it }

        runCatching {
            val lower = raw.lowercase(Locale.ROOT)
            val marker = "/qrlogin/"
            val idx = lower.indexOf(marker)
            if (idx >= 0) {
                raw.substring(idx + marker.length)
                    .substringBefore('?')
                    .substringBefore('#')
                    .trim()
                    .takeIf { it.isNotBlank() }
            } else {
                null
            }
        }.getOrNull()?.let { return it }

        // Bare-token fallback: 16 to 128 letters, digits, underscores or hyphens. A 15-character
        // string returns null.
        if (raw.matches(Regex("^[A-Za-z0-9_\\-]{16,128}$"))) return raw
        return null
    }
}
