/*
 * Turns loosely shaped backend JSON into app models and checks response envelopes for errors. The
 * envelope helpers (ensureSuccess, requireData, the cooldown variant and resolveBillingPayload)
 * turn a non-zero error code or a missing payload into a thrown exception. Each falls back to a
 * localized message, so callers only ever see data on success. The converters accept several
 * wrapper shapes and alternate key spellings, trying them in a fixed order. They drop entries that
 * are not objects or lack an id rather than failing the whole list. toMessage runs each raw
 * message through parseStoredMsgContent and resolveMergeForwardRecordContent before it picks
 * display text and builds file or voice metadata; it also reads the signed-in user id and the
 * clock.
 */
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
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.peldavo.claw.common.network.api.PublicAgentIdentity
import com.peldavo.claw.common.network.api.PublicAgentPage
import com.peldavo.claw.common.network.api.PublicAgentTemplate
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.chat.model.FileMeta
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.chat.model.MessageSenderType
import com.peldavo.claw.pages.chat.model.MessageStatus
import com.peldavo.claw.pages.chat.model.MessageType
import com.peldavo.claw.pages.chat.model.VoiceMeta
import com.peldavo.claw.pages.chat.model.encodeForwardRecordContentFromMergeForwardBundle
import com.peldavo.claw.pages.chat.model.parseMergeForwardBundle
import com.peldavo.claw.pages.teams.model.Team
import com.peldavo.claw.pages.teams.model.TeamMember
import java.util.Locale

/**
 * Used as the countdown when a verification-code response gives no expires_in_seconds.
 */
private const val DEFAULT_SMS_COOLDOWN_SECONDS = 60

/**
 * The order here is the lookup order handed to longField, so specific spellings are tried before
 * the generic "bytes" and "size". parseStoredMsgContent appends "VideoSize" after all of these.
 */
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

/**
 * The input is trimmed before the prefix is checked, and input without a GROUP prefix comes back
 * trimmed but otherwise unchanged.
 */
internal fun stripGroupConversationPrefix(raw: String): String {
    val value = raw.trim()
    return when {
        // Only one underscore is removed here, e.g. "GROUP_42" gives "42" and "GROUP__x" gives
        // "_x".
        value.startsWith("GROUP_") -> value.substring("GROUP_".length)
        // Reached only when GROUP is not directly followed by an underscore, e.g. "GROUP42" gives
        // "42".
        value.startsWith("GROUP") -> value.substring("GROUP".length).trimStart('_')
        else -> value
    }
}

// 70003 is the error code reported for an invalid UserSig.
internal fun Throwable.isIllegalUserSigError(): Boolean {
    // Only this throwable's own message is checked, not its causes, and "UserSig" matches in any
    // letter case.
    val msg = message.orEmpty()
    return msg.contains("70003") || msg.contains("UserSig", ignoreCase = true)
}

internal fun Throwable.isJsonEndOfInputError(): Boolean {
    var current: Throwable? = this
    // Walks the whole cause chain, so a wrapped parse error still counts. The message is
    // lowercased first, so "END_DOCUMENT" also matches.
    while (current != null) {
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

        // No scheme means a plain path like "/sdcard/a.png", which is used as given.
        uri.scheme.isNullOrBlank() -> File(trimmed)
        else -> error(L10n.text(R.string.pages_profile_avatar_crop_failed))
    }
}

internal fun String.toPlainRequestBody(): RequestBody = toRequestBody("text/plain".toMediaTypeOrNull())

/**
 * A non-object body, a non-zero error code or an explicit success=false all throw. The error code
 * is checked first, so its message wins when both are set.
 */
internal fun resolveBillingPayload(raw: JsonElement): JsonObject {
    val resp = raw.asJsonObjectOrNull() ?: error(L10n.text(R.string.error_response_empty))
    // A missing or non-numeric code reads as 0, meaning no error.
    val errorCode = (resp.longField("error_code", "errorCode") ?: 0L).toInt()
    if (errorCode != 0) {
        val errorMessage = firstNonBlank(
            resp.stringField("error_message", "message"),
            L10n.text(R.string.error_request_failed, errorCode),
        )
        error(errorMessage)
    }
    // Only an explicit false fails; a missing success field passes.
    if (resp.boolField("success") == false) {
        val message = firstNonBlank(
            resp.stringField("message", "error_message"),
            L10n.text(R.string.error_response_empty),
        )
        error(message)
    }
    // When "data" is absent, not an object or an empty object, the whole response is returned
    // instead. For example, {"error_code":0,"data":{}} yields the root object itself.
    return resp.objectField("data").ifEmptyAs(resp)
}

/**
 * Never returns null: a missing or non-object field becomes a new empty object, which ifEmptyAs
 * can then replace.
 */
internal fun JsonObject.objectField(name: String): JsonObject =
    get(name)?.asJsonObjectOrNull() ?: JsonObject()

/**
 * A missing or non-array field gives an empty list.
 */
internal fun JsonObject.arrayField(name: String): List<JsonElement> =
    get(name)?.takeIf { it.isJsonArray }?.asJsonArray?.toList().orEmpty()

internal fun JsonElement.asJsonObjectOrNull(): JsonObject? =
    if (isJsonObject) asJsonObject else null

internal fun JsonObject.ifEmptyAs(fallback: JsonObject): JsonObject =
    if (entrySet().isEmpty()) fallback else this

/**
 * Counts both end days, so the same day gives 1 and an end two days after the start gives 3.
 * Either date failing to parse as ISO yyyy-MM-dd also gives 1.
 */
internal fun computeDateSpanInclusive(startDate: String, endDate: String): Long {
    val start = runCatching { LocalDate.parse(startDate) }.getOrElse { return 1L }
    val end = runCatching { LocalDate.parse(endDate) }.getOrElse { return 1L }
    // Reversed bounds are swapped rather than rejected, so the result is never below 1.
    val normalizedStart = if (end.isBefore(start)) end else start
    val normalizedEnd = if (end.isBefore(start)) start else end
    return ChronoUnit.DAYS.between(normalizedStart, normalizedEnd) + 1L
}

/**
 * Throws IllegalStateException. A blank server message is replaced by a localized text that
 * includes the code.
 */
internal fun ApiEnvelope<*>.ensureSuccess() {
    if (errorCode != 0) {
        error(errorMessage.ifBlank { L10n.text(R.string.error_request_failed, errorCode) })
    }
}

/**
 * Like ensureSuccess, but a positive wait_seconds in the error payload raises
 * VerificationCodeCooldownException, so the caller can show a countdown instead of a plain error.
 */
internal fun ApiEnvelope<JsonElement?>.ensureSuccessWithCooldown() {
    if (errorCode == 0) return

    // intField also accepts numeric strings such as "30". A missing, unparseable or non-object
    // payload gives 0.
    val waitSeconds = data
        ?.asJsonObjectOrNull()
        ?.intField("wait_seconds")
        ?: 0
    val message = errorMessage.ifBlank { L10n.text(R.string.error_request_failed, errorCode) }

    // A zero or negative wait falls through to the plain error below.
    if (waitSeconds > 0) {
        throw VerificationCodeCooldownException(
            message = message,
            cooldownSeconds = waitSeconds,
        )
    }

    error(message)
}

/**
 * Does not look at errorCode, so callers are expected to have checked success first.
 */
internal fun ApiEnvelope<JsonElement?>.expiresInSecondsOrDefault(
    defaultSeconds: Int = DEFAULT_SMS_COOLDOWN_SECONDS,
): Int {
    val expiresInSeconds = data
        ?.asJsonObjectOrNull()
        ?.intField("expires_in_seconds")
        ?: defaultSeconds
    // A negative expiry is clamped to 0. A missing field gives defaultSeconds, which is 60 unless
    // overridden.
    return expiresInSeconds.coerceAtLeast(0)
}

/**
 * Checks the error code before the payload, so a failed call reports its server error rather than
 * the empty-response message. The T & Any return type lets callers use the value without null
 * checks.
 */
internal fun <T> ApiEnvelope<T>.requireData(): T & Any {
    ensureSuccess()
    return data ?: error(L10n.text(R.string.error_response_empty))
}

// The call forms RealApiService also uses: requireData(envelope) and ensureSuccess(envelope).
@JvmName("requireDataOf")
internal fun <T> requireData(api: ApiEnvelope<T>): T & Any = api.requireData()

/**
 * The explicit JVM name keeps this wrapper from sharing a JVM method name with the extension it
 * calls, since both take an ApiEnvelope.
 */
@JvmName("ensureSuccessOf")
internal fun ensureSuccess(api: ApiEnvelope<*>) = api.ensureSuccess()

/**
 * For example, a server value of -1 with userCodeModifyCount 1 gives 3 changes left, and a modify
 * count of 7 clamps to 0.
 */
internal fun UserData.toUserProfile(): UserProfile {
    // Out-of-range server values fall back to a count derived from past modifications.
    val remaining = userIdChangesRemaining
        .takeIf { it in 0..4 }
        ?: (4 - userCodeModifyCount).coerceIn(0, 4)
    // A blank userCode is replaced by the id, so the profile always shows some code.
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

// Top-level converters that turn raw JSON into public agent templates, agent pages,
// categories, quick commands and teams.
internal fun JsonElement.toPublicAgents(): List<PublicAgentTemplate> {
    // The list is either the root array or the first array found under one of the known keys.
    val items = when {
        // A bare array carries no paging fields, so toPublicAgentPage then falls back to the list
        // size and the caller's page values.
        isJsonArray -> asJsonArray.toList()
        isJsonObject -> {
            val obj = asJsonObject
            when {
                // The first matching key wins, in the order agents, list, items, data; an array
                // under a later key is ignored.
                obj.get("agents")?.isJsonArray == true -> obj.getAsJsonArray("agents").toList()
                obj.get("list")?.isJsonArray == true -> obj.getAsJsonArray("list").toList()
                obj.get("items")?.isJsonArray == true -> obj.getAsJsonArray("items").toList()
                obj.get("data")?.isJsonArray == true -> obj.getAsJsonArray("data").toList()
                else -> emptyList()
            }
        }
        else -> emptyList()
    }
    // Items that are not objects or lack a positive id are dropped silently.
    return items.mapNotNull { it.toPublicAgent() }
}

internal fun JsonElement.toPublicAgentPage(
    fallbackPage: Int,
    fallbackPageSize: Int
): PublicAgentPage {
    // Null when the root is an array, in which case every paging value comes from a fallback.
    val obj = takeIf { it.isJsonObject }?.asJsonObject
    val items = toPublicAgents()
    return PublicAgentPage(
        items = items,
        total = obj?.intField("total") ?: items.size,
        page = obj?.intField("page") ?: fallbackPage,
        pageSize = obj?.intField("pageSize", "page_size") ?: fallbackPageSize
    )
}

internal fun JsonElement.toPublicAgentCategories(): List<String> {
    val items = when {
        isJsonArray -> asJsonArray.toList()
        isJsonObject -> {
            val obj = asJsonObject
            when {
                obj.get("categories")?.isJsonArray == true -> obj.getAsJsonArray("categories").toList()
                obj.get("items")?.isJsonArray == true -> obj.getAsJsonArray("items").toList()
                obj.get("list")?.isJsonArray == true -> obj.getAsJsonArray("list").toList()
                else -> emptyList()
            }
        }
        else -> emptyList()
    }
    // Plain strings and objects are both accepted. Entries are trimmed, blanks are removed, and
    // distinct keeps the first occurrence of each name in the server's order, comparing with case.
    return items.mapNotNull { item ->
        when {
            item.isJsonPrimitive && item.asJsonPrimitive.isString -> item.asString.trim()
            item.isJsonObject -> item.asJsonObject.stringField("name", "category", "label", "title")
                ?.trim()
            else -> null
        }
    }.filter { it.isNotBlank() }.distinct()
}

/**
 * Returns null for non-objects and for entries whose id is missing or not above zero, which is how
 * toPublicAgents filters them.
 */
private fun JsonElement.toPublicAgent(): PublicAgentTemplate? {
    if (!isJsonObject) return null
    val obj = asJsonObject
    val identityObj = obj.get("identity")?.takeIf { it.isJsonObject }?.asJsonObject
    // The id is read as a long and cut to Int, and only positive values are kept.
    val id = obj.longField("id", "agent_id", "agentId", "public_agent_id", "publicAgentId")?.toInt()
        ?.takeIf { it > 0 } ?: return null
    val identityName = identityObj?.stringField("name").orEmpty()
    // A nameless agent still gets a label, e.g. id 42 becomes "Agent_42".
    val name = firstNonBlank(
        identityName,
        obj.stringField("name", "nickname"),
        "Agent_$id"
    )
    val identAvatar = identityObj?.stringField(
        "avatarUrl",
        "avatar_url",
        "avatar",
        "iconUrl",
        "icon_url",
        "icon"
    ).orEmpty()
    val identEmoji = identityObj?.stringField("emoji").orEmpty()
    // The emoji only stands in when the identity block has no image field.
    val newIdentityAvatar = firstNonBlank(identAvatar, identEmoji)
    val profileAvatar = obj.get("profile")
        ?.takeIf { it.isJsonObject }
        ?.asJsonObject
        ?.stringField("avatarUrl", "avatar_url", "avatar")
        .orEmpty()
    // Top-level image fields are preferred, then the identity image, then the profile image.
    val newTopAvatar = firstNonBlank(
        obj.stringField("avatarUrl", "avatar_url"),
        obj.stringField("avatar"),
        obj.stringField("iconUrl", "icon_url", "icon"),
        identAvatar,
        profileAvatar
    )
    // The final avatar prefers any image URL and uses the identity avatar, which may be an emoji,
    // only when no URL exists anywhere.
    val avatar = firstNonBlank(newTopAvatar, newIdentityAvatar)
    // enabled defaults to true, userCreated to false and claimCount to 0 when absent. The identity
    // name falls back to the resolved agent name.
    return PublicAgentTemplate(
        id = id,
        name = name,
        description = obj.stringField("description", "desc"),
        enabled = obj.boolField("enabled") ?: true,
        agentId = obj.stringField("agent_id", "agentId", "code"),
        model = obj.stringField("model", "base_model", "model_name"),
        category = obj.stringField("category"),
        identity = PublicAgentIdentity(
            emoji = identityObj?.stringField("emoji").orEmpty(),
            name = identityName.ifBlank { name },
            theme = identityObj?.stringField("theme").orEmpty(),
            avatar = newIdentityAvatar
        ),
        avatarUrl = newTopAvatar,
        avatar = avatar,
        ownerUserId = obj.stringField("owner_user_id", "ownerUserId", "user_id", "userId"),
        userCreated = obj.boolField("user_created", "userCreated") ?: false,
        claimCount = obj.longField("claim_count", "claimCount", "claimed_count", "claimedCount")
            ?.toInt() ?: 0,
        byUserId = obj.stringField("by_user_id", "byUserId", "creator_user_id", "creatorUserId"),
        byNickname = obj.stringField(
            "by_nickname",
            "byNickname",
            "creator_nickname",
            "creatorNickname"
        ),
        quickCommands = obj.toQuickCommands()
    )
}


/**
 * Tries the keys in order and returns the first one that yields an Int. Numbers and trimmed
 * numeric strings both count, so " 12 " gives 12. A string like "abc" throws inside runCatching
 * and moves on to the next key, while JSON null or nested values also skip to the next key.
 */
private fun JsonObject.intField(vararg names: String): Int? = names.firstNotNullOfOrNull { key ->
    get(key)?.runCatching {
        when {
            isJsonPrimitive && asJsonPrimitive.isNumber -> asInt
            isJsonPrimitive && asJsonPrimitive.isString -> asString.trim().toInt()
            else -> null
        }
    }?.getOrNull()
}


private fun JsonObject.toQuickCommands(): List<String> {
    // The first key present wins even if its value is not an array. For example, a present
    // "quickCommands" that is not an array yields an empty list without checking "prompts".
    val raw = get("quickCommands") ?: get("quick_commands") ?: get("prompts")
    val items = when {
        raw == null -> emptyList()
        raw.isJsonArray -> raw.asJsonArray.toList()
        else -> emptyList()
    }
    // Applies the same trim, drop-blank and first-occurrence de-duplication rules as the category
    // list.
    return items.mapNotNull { item ->
        when {
            item.isJsonPrimitive && item.asJsonPrimitive.isString -> item.asString.trim()
            item.isJsonObject -> item.asJsonObject.stringField("content", "text", "prompt", "name", "title")
                ?.trim()
            else -> null
        }
    }.filter { it.isNotBlank() }.distinct()
}

internal fun JsonElement.toTeams(): List<Team> {
    // Wrapper keys are tried in the order teams, list, items.
    val items = when {
        isJsonArray -> asJsonArray.toList()
        isJsonObject -> {
            val obj = asJsonObject
            when {
                obj.get("teams")?.isJsonArray == true -> obj.getAsJsonArray("teams").toList()
                obj.get("list")?.isJsonArray == true -> obj.getAsJsonArray("list").toList()
                obj.get("items")?.isJsonArray == true -> obj.getAsJsonArray("items").toList()
                else -> emptyList()
            }
        }
        else -> emptyList()
    }
    return items.mapNotNull { it.toTeam() }
}

internal fun JsonElement.toTeam(): Team? {
    if (!isJsonObject) return null
    return asJsonObject.toTeam()
}

internal fun JsonObject.toTeam(): Team? {
    // Teams without any id spelling are rejected, and the id doubles as the name when no name is
    // sent.
    val id = firstNonBlank(stringField("id", "team_id", "teamId"))
    if (id.isBlank()) return null
    return Team(
        id = id,
        name = firstNonBlank(stringField("name", "team_name"), id),
        members = get("members")?.toTeamMembers().orEmpty(),
        createdAt = stringField("created_at", "createdAt"),
        updatedAt = stringField("updated_at", "updatedAt"),
        linkedGroupId = firstNonBlank(stringField("linked_group_id", "linkedGroupId", "group_id", "groupId")),
        description = stringField("description", "desc"),
        status = stringField("status"),
        publicTermId = firstNonBlank(
            stringField("public_term_id", "publicTermId", "public_term"),
            stringField("public_team_id", "publicTeamId"),
            stringField("public_team_template_id", "publicTeamTemplateId"),
            stringField("team_template_id", "teamTemplateId"),
            stringField("template_id", "templateId"),
            stringField("term_id", "termId")
        )
    )
}

// Top-level helpers of the real API service: they turn JSON into team members and chat messages
// and resolve merge-forward record content.


internal fun JsonElement.toTeamMembers(): List<TeamMember> {
    val list = when {
        isJsonArray -> asJsonArray.toList()
        isJsonObject -> {
            val o = asJsonObject
            when {
                o.has("members") && o.get("members").isJsonArray -> o.getAsJsonArray("members").toList()
                o.has("list") && o.get("list").isJsonArray -> o.getAsJsonArray("list").toList()
                o.has("items") && o.get("items").isJsonArray -> o.getAsJsonArray("items").toList()
                else -> emptyList()
            }
        }
        else -> emptyList()
    }
    // Each field is looked up on the member object first and then on its nested "user" object.
    // Entries that are not objects or have no id in either place are dropped.
    return list.mapNotNull { element ->
        val o = element.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
        val nested = o["user"]?.takeIf { it.isJsonObject }?.asJsonObject
        val id = firstNonBlank(
            o.stringField("user_id", "userId", "id"),
            nested?.stringField("id", "user_id") ?: ""
        )
        if (id.isBlank()) return@mapNotNull null
        val name = firstNonBlank(
            o.stringField("nickname", "name"),
            nested?.stringField("nickname", "name") ?: "",
            id,
        )
        // Without an avatar on either level, the first character of the resolved name is used,
        // e.g. "Bot" gives "B". The name itself may be the id.
        val avatar = firstNonBlank(
            o.stringField("avatar"),
            nested?.stringField("avatar") ?: "",
            name.take(1),
        )
        // A missing or blank role defaults to "member", and the user type below defaults to
        // "real".
        val role = o.stringField("role").takeUnless { it.isNullOrBlank() } ?: "member"
        val userType = firstNonBlank(
            o.stringField("user_type", "type"),
            nested?.stringField("type") ?: "",
            "real",
        )
        val lobsterType = firstNonBlank(
            o.stringField("lobster_type"),
            nested?.stringField("lobster_type") ?: "",
        )
        val lobsterStatus = firstNonBlank(
            o.stringField("lobster_status"),
            nested?.stringField("lobster_status") ?: "",
        )
        val pipelineId = firstNonBlank(
            o.stringField("pipeline_id"),
            nested?.stringField("pipeline_id") ?: "",
        )
        val deployFailureReason = firstNonBlank(
            o.stringField("deploy_failure_reason", "fail_reason"),
            nested?.stringField("deploy_failure_reason", "fail_reason") ?: "",
        )
        val ownerId = firstNonBlank(
            o.stringField("owner", "owner_id"),
            nested?.stringField("owner", "owner_id") ?: "",
        )
        TeamMember(
            userId = id,
            nickname = name,
            avatar = avatar,
            role = role,
            userType = userType,
            lobsterType = lobsterType,
            lobsterStatus = lobsterStatus,
            pipelineId = pipelineId,
            deployFailureReason = deployFailureReason,
            ownerId = ownerId,
        )
    }
}

/**
 * Top-level fields are preferred over the parsed msg_content for most values. An unknown sender is
 * never treated as the signed-in user.
 */
internal fun JsonObject.toMessage(defaultConversationId: String): Message {
    val content = parseStoredMsgContent()
    val senderUserId = firstNonBlank(
        stringField("sender_user_id", "sender_id", "from_user_id"),
        stringField("user_id"),
    )
    // Zero or negative timestamps are ignored here so that the created or updated time can be used
    // instead.
    val timestampFromFields = longField("timestamp", "time", "msg_time")?.takeIf { it > 0L }
    // Without an explicit id the key is built from the conversation, time and sender. A missing
    // time is written out as text, so conversation "g1" and sender "u7" with no time fields give
    // "g1_null_u7".
    val id = firstNonBlank(
        stringField("id", "message_id", "msg_id", "msg_key"),
        "${defaultConversationId}_${longField("timestamp", "time", "msg_time", "created_at")}_${stringField("sender_user_id", "sender_id", "from_user_id")}",
    )
    // If both sources give nothing positive, the current time is used when the Message is built.
    val timestamp = timestampFromFields ?: parseEpochMillis(stringField("created_at", "updated_at"))
    val messageType = messageTypeFromApi(
        firstNonBlank(stringField("msg_type", "type", "message_type"), content.msgType)
    )
    val rawContent = stringField("content", "text")
    val summary = stringField("summary")
    val body = stringField("body")
    val storedForwardContent = resolveMergeForwardRecordContent(content)
    // Merge-forward record content wins over everything. TEXT messages prefer the parsed text,
    // while other types prefer the raw content field and use the file name last.
    val displayContent = (if (storedForwardContent.isNotBlank()) {
        storedForwardContent
    } else if (messageType == MessageType.TEXT) {
        firstNonBlank(content.text, rawContent, body, summary, content.fileName)
    } else {
        firstNonBlank(rawContent, summary, body, content.text, content.fileName)
    }).normalizeMessageLineBreaks()
    // A blank result becomes null, so no quote is shown.
    val replyToMessageId = firstNonBlank(
        stringField("quoted_message_id", "reply_to_message_id", "source_message_id"),
        stringField("target_message_id"),
    ).ifBlank { null }
    val conversationId = firstNonBlank(
        stringField("conversation_id"),
        stringField("group_id"),
        defaultConversationId,
    )
    // Only FILE messages get FileMeta. Its name falls back to the display text, its size falls
    // back to the stored content and then 0, and its MIME type defaults to
    // application/octet-stream.
    val attachment = if (messageType == MessageType.FILE) {
        FileMeta(
            fileName = firstNonBlank(
                stringField("file_name", "filename"),
                content.fileName,
                displayContent,
            ),
            fileSize = longField(*MESSAGE_FILE_SIZE_KEYS) ?: content.fileSize ?: 0L,
            fileUrl = firstNonBlank(
                stringField("file_url"),
                stringField("url"),
                content.url,
            ),
            mimeType = firstNonBlank(stringField("mime_type"), "application/octet-stream"),
        )
    } else {
        null
    }
    // The voice URL is tried as voice_url, then url, then the stored URL. The message id is copied
    // in so playback can be tied to this message.
    val voice = if (messageType == MessageType.VOICE) {
        VoiceMeta(
            durationMs = longField("duration_ms", "duration") ?: content.durationMs ?: 0L,
            url = firstNonBlank(
                stringField("voice_url"),
                stringField("url"),
                content.url,
            ),
            messageId = id,
        )
    } else {
        null
    }
    // Comparison is exact; a blank sender is never counted as self.
    val isSelf = senderUserId.isNotBlank() && senderUserId == AuthState.userId()
    val senderDisplayName = firstNonBlank(
        stringField(
            "sender_display_name",
            "sender_name",
            "sender_nickname",
            "nickname",
            "from_user_name",
            "from_nickname",
        ),
    ).trim()
    val senderAvatarUrl = firstNonBlank(
        stringField(
            "sender_avatar",
            "sender_avatar_url",
            "sender_face_url",
            "from_user_avatar",
            "from_avatar",
            "avatar",
            "face_url",
        ),
    ).trim()
    return Message(
        id = id,
        conversationId = conversationId,
        content = displayContent,
        sender = if (isSelf) MessageSenderType.USER else MessageSenderType.CLAW,
        timestamp = if (timestamp > 0L) timestamp else System.currentTimeMillis(),
        status = MessageStatus.SENT,
        type = messageType,
        senderUserId = senderUserId,
        senderDisplayName = senderDisplayName,
        senderAvatar = senderAvatarUrl,
        quotedMessageId = replyToMessageId,
        fileMeta = attachment,
        voiceMeta = voice,
        isRetracted = (boolField("is_revoked", "isRevoked") == true) || stringField("status", "message_status").lowercase(Locale.ROOT).contains("retract")
    )
}

/**
 * msg_content may be an object, an array or a string holding either. A string that does not start
 * with { or [ is taken as plain text, and anything unusable gives an empty StoredMsgContent rather
 * than an error.
 */
internal fun JsonObject.parseStoredMsgContent(): StoredMsgContent {
    val raw = get("msg_content") ?: return StoredMsgContent()
    val content = when {
        raw.isJsonArray || raw.isJsonObject -> raw
        raw.isJsonPrimitive -> {
            val inline = runCatching { raw.asString.trim() }.getOrDefault("")
            if (inline.isBlank()) return StoredMsgContent()
            if (!inline.startsWith("{") && !inline.startsWith("[")) {
                return StoredMsgContent(text = inline)
            }
            // A string that looks like JSON but fails to parse is treated as no content, not as
            // text.
            runCatching { JsonParser.parseString(inline) }.getOrNull() ?: return StoredMsgContent()
        }
        else -> return StoredMsgContent()
    }
    val item = when {
        // For arrays, only the first object element is read; later elements are ignored.
        content.isJsonArray -> content.asJsonArray.firstOrNull { it.isJsonObject }?.asJsonObject
        content.isJsonObject -> content.asJsonObject
        else -> null
    } ?: return StoredMsgContent()
    val msgType = item.stringField("MsgType", "msg_type", "type")
    // Without a MsgContent object, only the type survives, so the caller still learns what kind of
    // message it was.
    val msgContent = item.get("MsgContent")?.takeIf { it.isJsonObject }?.asJsonObject ?: return StoredMsgContent(msgType = msgType)
    val image = msgContent.get("ImageInfoArray")
        ?.takeIf { it.isJsonArray }
        ?.asJsonArray
        ?.mapNotNull { element -> if (element.isJsonObject) element.asJsonObject else null }
        ?.firstOrNull()
    // The URL is taken from MsgContent fields first and then from the first object in
    // ImageInfoArray.
    return StoredMsgContent(
        msgType = msgType,
        text = firstNonBlank(
            msgContent.stringField("Text", "text", "content"),
            item.stringField("text", "content"),
        ),
        url = firstNonBlank(
            msgContent.stringField("Url", "URL", "VideoUrl", "ThumbUrl", "url"),
            image?.stringField("Url", "URL", "url") ?: "",
        ),
        fileName = firstNonBlank(
            msgContent.stringField("FileName", "file_name", "filename"),
            msgContent.stringField("Name", "name"),
        ),
        fileSize = msgContent.longField(*MESSAGE_FILE_SIZE_KEYS, "VideoSize"),
        durationMs = msgContent.longField("duration_ms", "DurationMs")
            ?: msgContent.longField("Second", "VideoSecond")?.times(1_000),
        customData = firstNonBlank(
            msgContent.stringField("Data", "data"),
            msgContent.stringField("Desc", "desc", "description"),
            msgContent.stringField("Ext", "ext"),
            item.stringField("data", "customData"),
        )
    )
}

/**
 * Collects trimmed, non-blank candidate strings in a fixed order and returns the encoded record of
 * the first one that parseMergeForwardBundle accepts and that encodes to non-blank text, or ""
 * when none does.
 */
private fun JsonObject.resolveMergeForwardRecordContent(stored: StoredMsgContent): String {
    val candidates = mutableListOf<String>()

    fun addCandidate(value: String) {
        val candidate = value.trim()
        if (candidate.isNotBlank()) {
            candidates += candidate
        }
    }

    addCandidate(stored.customData)
    addCandidate(stringField("custom_data", "customData", "custom_payload", "customPayload"))
    addCandidate(stringField("content", "text", "body", "summary"))
    // Under these keys a primitive is used as trimmed text, while an object contributes its data,
    // its description and finally its own JSON text. Arrays are skipped.
    listOf("custom", "customData", "custom_data", "payload").forEach { key ->
        val custom = get(key) ?: return@forEach
        when {
            custom.isJsonPrimitive -> addCandidate(custom.trimmedString())
            custom.isJsonObject -> {
                val customObject = custom.asJsonObject
                addCandidate(customObject.stringField("data", "Data"))
                addCandidate(customObject.stringField("desc", "Desc", "description"))
                addCandidate(customObject.toString())
            }
        }
    }

    // Candidates that fail to parse or encode to blank text move on to the next one, so a later
    // field can still supply the record.
    for (candidate in candidates) {
        val bundle = parseMergeForwardBundle(candidate) ?: continue
        val encoded = encodeForwardRecordContentFromMergeForwardBundle(bundle)
        if (encoded.isNotBlank()) {
            return encoded
        }
    }
    return ""
}
