package com.peldavo.claw.common.network.api.real

import android.net.Uri
import com.peldavo.claw.R
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.network.api.VerificationCodeCooldownException
import com.peldavo.claw.common.util.DisplayNameResolver
import com.peldavo.claw.pages.profile.model.UserProfile
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.io.File
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

private const val DEFAULT_SMS_COOLDOWN_SECONDS = 60

private val MESSAGE_FILE_SIZE_KEYS = arrayOf(
    "FileSize",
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
)

internal fun stripGroupConversationPrefix(raw: String): String {
    val value = raw.trim()
    return when {
        // "GROUP_" is tested before "GROUP" so the separator goes with the prefix. "GROUP__x"
        // reaches the next branch neither way, but "GROUP_x" yields "x" here.
        value.startsWith("GROUP_") -> value.substring("GROUP_".length)
        value.startsWith("GROUP") -> value.substring("GROUP".length).trimStart('_')
        else -> value
    }
}

// 70003 is the error code reported for an invalid UserSig.
internal fun Throwable.isIllegalUserSigError(): Boolean {
    val msg = message.orEmpty()
    return msg.contains("70003") || msg.contains("UserSig", ignoreCase = true)
}

internal fun Throwable.isJsonEndOfInputError(): Boolean {
    var current: Throwable? = this
    while (current != null) {
        // Walks the whole cause chain, because the parser message may sit on a wrapped cause.
        val text = current.message.orEmpty().trim().lowercase()
        if (text.contains("end of input") ||
            text.contains("end_document") ||
            text.contains("unexpected end of input")
        ) {
            return true
        }
        current = current.cause
    }
    return false
}

internal fun resolveUploadFile(fileUri: String): File {
    val trimmed = fileUri.trim()
    if (trimmed.isBlank()) {
        error(L10n.text(R.string.pages_profile_avatar_crop_failed))
    }
    val uri = Uri.parse(trimmed)
    return when {
        trimmed.startsWith("file://", ignoreCase = true) ->
            File(uri.path?.takeIf { it.isNotBlank() }
                ?: error(L10n.text(R.string.pages_profile_avatar_crop_failed)))

        // A string with no scheme is taken as a plain filesystem path. Any other scheme is
        // rejected.
        uri.scheme.isNullOrBlank() -> File(trimmed)
        else -> error(L10n.text(R.string.pages_profile_avatar_crop_failed))
    }
}

internal fun String.toPlainRequestBody(): RequestBody = toRequestBody("text/plain".toMediaTypeOrNull())

internal fun resolveBillingPayload(raw: JsonElement): JsonObject {
    val resp = raw.asJsonObjectOrNull() ?: error(L10n.text(R.string.error_response_empty))
    // A missing error code counts as 0, so only an explicit nonzero code fails here.
    val errorCode = (resp.longField("error_code", "errorCode") ?: 0L).toInt()
    if (errorCode != 0) {
        val errorMessage = firstNonBlank(
            resp.stringField("error_message", "message"),
            L10n.text(R.string.error_request_failed, errorCode),
        )
        error(errorMessage)
    }
    // Only an explicit false fails. A missing "success" field passes.
    if (resp.boolField("success") == false) {
        val message = firstNonBlank(
            resp.stringField("message", "error_message"),
            L10n.text(R.string.error_response_empty),
        )
        error(message)
    }
    // A missing or empty "data" object makes the whole response the payload.
    return resp.objectField("data").ifEmptyAs(resp)
}

internal fun JsonObject.objectField(name: String): JsonObject =
    get(name)?.asJsonObjectOrNull() ?: JsonObject()

internal fun JsonObject.arrayField(name: String): List<JsonElement> =
    get(name)?.takeIf { it.isJsonArray }?.asJsonArray?.toList().orEmpty()

internal fun JsonElement.asJsonObjectOrNull(): JsonObject? =
    if (isJsonObject) asJsonObject else null

internal fun JsonObject.ifEmptyAs(fallback: JsonObject): JsonObject =
    if (entrySet().isEmpty()) fallback else this

internal fun computeDateSpanInclusive(startDate: String, endDate: String): Long {
    // An unparseable date gives a span of 1 instead of throwing.
    val start = runCatching { LocalDate.parse(startDate) }.getOrElse { return 1L }
    val end = runCatching { LocalDate.parse(endDate) }.getOrElse { return 1L }
    // The dates are swapped when reversed, so the argument order does not matter. The same day
    // counts as 1 and days one apart count as 2.
    val normalizedStart = if (end.isBefore(start)) end else start
    val normalizedEnd = if (end.isBefore(start)) start else end
    return ChronoUnit.DAYS.between(normalizedStart, normalizedEnd) + 1L
}

internal fun ApiEnvelope<*>.ensureSuccess() {
    if (errorCode != 0) {
        error(errorMessage.ifBlank { L10n.text(R.string.error_request_failed, errorCode) })
    }
}

internal fun ApiEnvelope<JsonElement>.ensureSuccessWithCooldown() {
    if (errorCode == 0) return

    val waitSeconds = data
        ?.asJsonObjectOrNull()
        ?.intField("wait_seconds")
        ?: 0
    val message = errorMessage.ifBlank { L10n.text(R.string.error_request_failed, errorCode) }

    // A missing or non-positive wait_seconds falls through to a plain error, not a cooldown.
    if (waitSeconds > 0) {
        throw VerificationCodeCooldownException(
            message = message,
            retryAfterSeconds = waitSeconds,
        )
    }

    error(message)
}

private fun ApiEnvelope<JsonElement>.expiresInSecondsOrDefault(
    defaultSeconds: Int = DEFAULT_SMS_COOLDOWN_SECONDS,
): Int {
    val expiresInSeconds = data
        ?.asJsonObjectOrNull()
        ?.intField("expires_in_seconds")
        ?: defaultSeconds
    // A missing value uses the default, and negative values clamp to 0.
    return expiresInSeconds.coerceAtLeast(0)
}

internal fun <T> ApiEnvelope<T>.requireData(): T {
    ensureSuccess()
    return data ?: error(L10n.text(R.string.error_response_empty))
}

internal fun UserData.toUserProfile(): UserProfile {
    // Out-of-range server values fall back to a count derived from past modifications.
    val remaining = userIdChangesRemaining
        .takeIf { it in 0..4 }
        ?: (4 - userCodeModifyCount).coerceIn(0, 4)
    return UserProfile(
        id = id,
        userCode = userCode.takeIf { it.isNotBlank() } ?: id,
        phone = phone,
        nickname = DisplayNameResolver.sanitizeNickname(nickname),
        avatar = avatar,
        email = email,
        userIdChangesRemaining = remaining,
    )
}
