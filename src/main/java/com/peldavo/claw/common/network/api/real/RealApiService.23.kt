package com.peldavo.claw.common.network.api.real

import com.peldavo.claw.R
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.network.api.ApiService
import com.peldavo.claw.common.network.api.FaceToFaceRoomMember
import com.peldavo.claw.pages.chat.model.LocalMediaDraft
import com.peldavo.claw.pages.chat.model.MediaAttachment
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.chat.model.MessageSenderType
import com.peldavo.claw.pages.chat.model.MessageStatus
import com.peldavo.claw.pages.chat.model.MessageType
import com.peldavo.claw.pages.conversationlist.model.GroupInfo
import java.util.UUID

class RealApiService : ApiService {
    /**
     * Guards every read and write of the per-conversation timestamp map.
     */
    private val localMessageTimestampLock = Any()
    private val lastLocalMessageTimestampByConversation = mutableMapOf<String, Long>()

    private companion object

    override suspend fun openFaceToFaceRoom(userId: String, code: String): List<FaceToFaceRoomMember> {
        // Keeps digits only and then the first four, so "12-34" and "12345" both become "1234".
        // Fewer than four digits is rejected before any backend call.
        val normalizedCode = code.filter { it.isDigit() }.take(4)
        if (normalizedCode.length != 4) {
            throw IllegalArgumentException(L10n.text(R.string.pages_friendadd_face_code_invalid))
        }

        // Holds the open-call error so the legacy path can rethrow it instead of its own.
        var openFailure: Throwable? = null
        val openResponseMembers = runCatching {
            val response = getBackend().openFaceToFaceRoom(
                FaceToFaceCodeRequest(
                    userId = userId,
                    code = normalizedCode
                )
            )
            toFaceToFaceMembers(requireData(response))
        }.onFailure { error ->
            openFailure = error
        }.getOrElse { emptyList() }.distinctBy { it.userId }

        // Open-call members are returned directly only when there is at least one and none needs a
        // profile; otherwise the legacy calls run and their results are merged.
        if (openResponseMembers.isNotEmpty() && openResponseMembers.none(::needsFaceToFaceProfile)) {
            return openResponseMembers
        }

        // Fall back to the legacy join + member listing when the open call gave no usable members.
        return runCatching {
            ensureSuccess(
                getBackend().joinFaceToFaceRoomLegacy(
                    FaceToFaceCodeRequest(
                        userId = userId,
                        code = normalizedCode
                    )
                )
            )
            val response = getBackend().getFaceToFaceRoomMembersLegacy(
                FaceToFaceCodeRequest(
                    userId = userId,
                    code = normalizedCode
                )
            )
            toFaceToFaceMembers(requireData(response)).distinctBy { it.userId }
        }.getOrElse { legacyFailure ->
            if (openResponseMembers.isNotEmpty()) {
                return openResponseMembers
            }
            openFailure?.let { throw it }
            throw legacyFailure
        }.let { legacyMembers ->
            val mergedMembers = mergeFaceToFaceMembers(openResponseMembers, legacyMembers)
            // An empty merge rethrows the open-call error if there was one; only when both paths
            // succeeded empty is an empty list returned.
            mergedMembers.takeIf { it.isNotEmpty() }
                ?: openFailure?.let { throw it }
                ?: emptyList()
        }
    }

    override suspend fun closeFaceToFaceRoom(userId: String, code: String) {
        val normalizedCode = code.filter { it.isDigit() }.take(4)
        if (normalizedCode.length != 4) {
            throw IllegalArgumentException(L10n.text(R.string.pages_friendadd_face_code_invalid))
        }
        ensureSuccess(
            getBackend().closeFaceToFaceRoom(
                FaceToFaceCodeRequest(
                    userId = userId,
                    code = normalizedCode
                )
            )
        )
    }

    override suspend fun createFaceToFaceGroup(
        userId: String,
        code: String,
        groupName: String
    ): GroupInfo {
        val normalizedCode = code.filter { it.isDigit() }.take(4)
        if (normalizedCode.length != 4) {
            throw IllegalArgumentException(L10n.text(R.string.pages_friendadd_face_code_invalid))
        }
        // A blank group name is sent as null, and the fallback name is built from the code
        // instead.
        val normalizedGroupName = groupName.trim().ifBlank { null }
        val response = getBackend().createFaceToFaceGroup(
            FaceToFaceCreateRequest(
                userId = userId,
                code = normalizedCode,
                groupName = normalizedGroupName
            )
        )
        return toFaceToFaceGroupInfo(
            payload = requireData(response),
            fallbackName = normalizedGroupName ?: L10n.text(R.string.pages_friendadd_face_group_name, normalizedCode)
        ) ?: error(L10n.text(R.string.error_response_empty))
    }

    private fun buildLocalTextMessage(
        conversationId: String,
        userId: String,
        text: String,
        quotedMessageId: String?,
        quotedSenderUserId: String?,
        quotedPreview: String?
    ): Message {
        // The quoted preview reuses this timestamp rather than drawing a second one from the
        // counter.
        val localMessageTimestamp = nextLocalMessageTimestamp(conversationId)
        return Message(
            id = UUID.randomUUID().toString(),
            conversationId = conversationId,
            text = text,
            sender = MessageSenderType.USER,
            timestamp = localMessageTimestamp,
            status = MessageStatus.SENT,
            senderUserId = userId,
            replyToMessageId = quotedMessageId?.trim()?.takeIf { it.isNotBlank() },
            replyToMessage = quotedMessageId?.trim()?.takeIf { it.isNotBlank() }?.let { quotedId ->
                Message(
                    id = quotedId,
                    conversationId = conversationId,
                    text = quotedPreview?.trim().orEmpty(),
                    sender = if (quotedSenderUserId == userId) {
                        // The quoted sender counts as USER only when its id equals the current
                        // user; any other or null id is treated as CLAW.
                        MessageSenderType.USER
                    } else {
                        MessageSenderType.CLAW
                    },
                    timestamp = localMessageTimestamp,
                    status = MessageStatus.SENT,
                    type = MessageType.TEXT,
                    senderUserId = quotedSenderUserId?.trim().orEmpty().ifBlank {
                        // A blank or missing quoted sender id is replaced by the localized member
                        // fallback label.
                        L10n.text(R.string.pages_chat_group_member_fallback)
                    }
                )
            }
        )
    }

    /**
     * Returns a strictly increasing timestamp per conversation so local messages keep their send
     * order even within one millisecond. Two calls at clock 1000 give 1000 and 1001. If the clock
     * then reads 1000 again, the result is 1002.
     */
    private fun nextLocalMessageTimestamp(conversationId: String): Long = synchronized(localMessageTimestampLock) {
        // The key is the trimmed id, so " a" and "a" share one counter. A blank id is used as it
        // stands.
        val key = conversationId.trim().ifBlank { conversationId }
        val currentTime = System.currentTimeMillis()
        val lastTimestamp = lastLocalMessageTimestampByConversation[key] ?: 0L
        val localMessageTimestamp = maxOf(currentTime, lastTimestamp + 1L)
        lastLocalMessageTimestampByConversation[key] = localMessageTimestamp
        localMessageTimestamp
    }

    private fun buildLocalMediaMessage(
        conversationId: String,
        draft: LocalMediaDraft,
        remoteUrl: String? = null
    ): Message {
        val remoteText = remoteUrl?.trim().orEmpty()
        return Message(
            id = draft.clientMessageId,
            conversationId = conversationId,
            sender = MessageSenderType.USER,
            timestamp = System.currentTimeMillis(),
            status = MessageStatus.SENT,
            type = draft.type,
            media = MediaAttachment(
                id = "local_${UUID.randomUUID().toString().take(8)}",
                url = remoteText.takeIf { it.isNotBlank() } ?: draft.localUri,
                remoteUrl = remoteText.takeIf { it.isNotBlank() } ?: draft.localUri,
                localUri = draft.localUri,
                mimeType = draft.mimeType,
                fileName = draft.fileName,
                width = draft.width,
                height = draft.height,
                sizeBytes = draft.sizeBytes,
                durationSec = draft.durationSec,
                uploadState = if (draft.type == MessageType.VIDEO) "success" else null
            )
        )
    }

}
