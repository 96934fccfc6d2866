package com.peldavo.claw.pages.chat.viewmodel

import androidx.lifecycle.viewModelScope
import com.peldavo.claw.R
import com.peldavo.claw.common.base.BaseViewModel
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.chat.model.ForwardRecordPayload
import com.peldavo.claw.pages.chat.model.ForwardRecordPayloadItem
import com.peldavo.claw.pages.chat.model.MergeForwardBundle
import com.peldavo.claw.pages.chat.model.MergeForwardImageMeta
import com.peldavo.claw.pages.chat.model.MergeForwardItem
import com.peldavo.claw.pages.chat.model.MergeForwardVideoMeta
import com.peldavo.claw.pages.chat.model.MergeForwardVoiceMeta
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.chat.model.MessageSenderType
import com.peldavo.claw.pages.chat.model.MessageType
import com.peldavo.claw.pages.chat.model.androidMessageTypeToMergeForwardType
import com.peldavo.claw.pages.chat.model.encodeForwardRecordPayload
import com.peldavo.claw.pages.chat.model.mergeForwardTargetConversations
import com.peldavo.claw.pages.chat.model.normalizeForwardTargetIdentity
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import java.net.HttpURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChatViewModel : BaseViewModel() {
    private var forwardTargetsCacheRestored = false
    internal var forwardTargetsLoaded = false

    private fun HttpURLConnection.resolveContentLength(): Long {
        val contentRange = getHeaderField("Content-Range").orEmpty()
        // A partial (206) response's Content-Length covers only the returned chunk, so the total
        // after the slash in Content-Range wins. For example, "bytes 0-99/1234" gives 1234. A "*"
        // total does not parse and falls through.
        val rangeTotal = contentRange.substringAfterLast('/', "").trim().toLongOrNull() ?: 0L
        if (rangeTotal > 0L) {
            return rangeTotal
        }
        val contentLength = getHeaderField("Content-Length").orEmpty().trim().toLongOrNull() ?: 0L
        // Zero means the length is unknown, including when the header is missing, unparsable or
        // non-positive.
        return if (contentLength > 0L) contentLength else 0L
    }

    private fun buildHistoryCacheKey(
        conversationId: String,
        conversationType: ConversationType,
    ): String {
        val normalizedTarget = normalizeForwardTargetIdentity(conversationId, conversationType)
        // An empty key is returned rather than "<type>_" so that every conversation whose target
        // normalizes to blank does not share one key.
        if (normalizedTarget.isBlank()) {
            return ""
        }
        return "${conversationType.value}_$normalizedTarget"
    }

    private fun restoreForwardTargetsCache() {
        if (forwardTargetsCacheRestored) {
            return
        }
        // The flag is set before the session and user checks, so restore is attempted at most once
        // per view model even if no session existed at that first call.
        forwardTargetsCacheRestored = true
        if (!AuthState.hasSession()) {
            return
        }
        val ownerAgentIdHex = AuthState.userId().trim()
        if (ownerAgentIdHex.isBlank()) {
            return
        }
        // The bound conversation is captured before the IO read so that a snapshot which arrives
        // after the chat has switched conversations can be dropped.
        val boundConversationId = state.conversationId
        val boundConversationType = state.conversationType
        viewModelScope.launch {
            val cached =
                withContext(Dispatchers.IO) {
                    readForwardTargetsCacheSnapshot(ownerAgentIdHex, this@ChatViewModel)
                }
                    ?: return@launch
            if (state.conversationId != boundConversationId || state.conversationType != boundConversationType) {
                return@launch
            }
            forwardConversations =
                mergeForwardTargetConversations(
                    recentConversations = cached.recentConversations,
                    createChatCandidates = cached.createChatCandidates,
                    createGroupCandidates = cached.createGroupCandidates,
                )
            forwardCreateChatCandidates = cached.createChatCandidates
            forwardCreateGroupCandidates = cached.createGroupCandidates
            // A cache holding only recent conversations leaves this false, so loading still counts
            // as not done until one candidate list is non-empty.
            forwardTargetsLoaded = cached.createChatCandidates.isNotEmpty() || cached.createGroupCandidates.isNotEmpty()
        }
    }

    internal fun persistForwardTargetsCache() {
        if (!AuthState.hasSession()) {
            return
        }
        val ownerAgentIdHex = AuthState.userId().trim()
        if (ownerAgentIdHex.isBlank()) {
            return
        }
        // The lists and the timestamp are read on the calling thread before the switch to IO, so
        // the write uses the state as of this call.
        val recentConversations = forwardConversations
        val createChatCandidates = forwardCreateChatCandidates
        val createGroupCandidates = forwardCreateGroupCandidates
        val syncedAtMs = System.currentTimeMillis()
        viewModelScope.launch(Dispatchers.IO) {
            writeForwardTargetsCacheSnapshot(
                ownerAgentIdHex = ownerAgentIdHex,
                viewModel = this@ChatViewModel,
                recentConversations = recentConversations,
                createChatCandidates = createChatCandidates,
                createGroupCandidates = createGroupCandidates,
                syncedAtMs = syncedAtMs,
            )
        }
    }

    internal fun buildMergedForwardBundle(sourceMessages: List<Message>): MergeForwardBundle {
        // A null or blank title falls back to the conversation id.
        val sourceConversationName = state.title?.ifBlank { state.conversationId } ?: state.conversationId
        val bundleTitle =
            L10n.text(R.string.pages_chat_forward_record_title_format, sourceConversationName)
        // sortedBy is stable, so messages with equal timestamps keep their input order.
        val sortedSourceMessages = sourceMessages.sortedBy { it.timestamp }
        val items =
            sortedSourceMessages.map { message ->
                val senderName = buildForwardSenderName(message, sourceConversationName)
                val summary = buildForwardSummary(message)
                val imagePreviewUrl = resolveForwardImagePreviewUrl(message)
                val nestedBundle = resolveNestedMergeForwardBundle(message)
                MergeForwardItem(
                    msgId = message.id,
                    senderUserId = message.senderUserId.ifBlank { if (message.sender == MessageSenderType.USER) AuthState.userId() else "" },
                    senderName = senderName,
                    senderAvatar = message.senderAvatar,
                    self = message.sender == MessageSenderType.USER,
                    type =
                        if (nestedBundle != null) {
                            "custom"
                        } else {
                            androidMessageTypeToMergeForwardType(message.type)
                        },
                    content = nestedBundle?.let { L10n.text(R.string.pages_chat_forward_record_footer) } ?: buildMergeForwardItemContent(message, summary),
                    url = resolveMergeForwardItemUrl(message, imagePreviewUrl),
                    name = resolveMergeForwardFileName(message),
                    size = resolveMergeForwardFileSize(message),
                    imageMeta =
                        if (message.type == MessageType.IMAGE && !imagePreviewUrl.isNullOrBlank()) {
                            MergeForwardImageMeta(
                                mediaId = message.media?.resourceId.orEmpty(),
                                bytes = message.media?.sizeBytes?.coerceAtLeast(0L) ?: 0L,
                                width = message.media?.width?.coerceAtLeast(0) ?: 0,
                                height = message.media?.height?.coerceAtLeast(0) ?: 0,
                            )
                        } else {
                            null
                        },
                    videoMeta =
                        if (message.type == MessageType.VIDEO) {
                            MergeForwardVideoMeta(
                                bytes = message.media?.sizeBytes?.coerceAtLeast(0L) ?: 0L,
                                duration = message.media?.durationSec?.coerceAtLeast(0L) ?: 0L,
                                format =
                                    message.media
                                        ?.mimeType
                                        ?.substringAfterLast('/', "")
                                        ?.ifBlank { "mp4" }
                                    ?: "mp4",
                                thmUrl = message.media?.thumbnailUrl.orEmpty(),
                                thmWidth = message.media?.width?.coerceAtLeast(0) ?: 0,
                                thmHeight = message.media?.height?.coerceAtLeast(0) ?: 0,
                                thmFormat = "jpg",
                            )
                        } else {
                            null
                        },
                    voiceMeta =
                        if (message.type == MessageType.VOICE) {
                            MergeForwardVoiceMeta(
                                duration = (message.voiceMeta?.durationMs ?: 0L).coerceAtLeast(0L) / 1000L,
                            )
                        } else {
                            null
                        },
                    createdAt = toMergeForwardTimestamp(message.timestamp),
                    forward = nestedBundle,
                )
            }
        return MergeForwardBundle(
            title = bundleTitle,
            count = items.size,
            items = items,
        )
    }

    private fun buildMergedForwardCardContent(sourceMessages: List<Message>): String {
        val sourceConversationName = state.title?.ifBlank { state.conversationId } ?: state.conversationId
        val cardTitle =
            L10n.text(R.string.pages_chat_forward_record_title_format, sourceConversationName)
        val sortedSourceMessages = sourceMessages.sortedBy { it.timestamp }
        val cardItems =
            sortedSourceMessages.map { message ->
                val senderName = buildForwardSenderName(message, sourceConversationName)
                val summary = buildForwardSummary(message)
                val imagePreviewUrl = resolveForwardImagePreviewUrl(message)
                ForwardRecordPayloadItem(
                    senderName = senderName,
                    summary = summary,
                    messageType = message.type.name,
                    timestamp = message.timestamp,
                    mediaResourceId = message.voiceMeta?.url.orEmpty(),
                    durationMs = message.voiceMeta?.durationMs ?: 0L,
                    imageUrl = imagePreviewUrl,
                    imageWidth =
                        if (imagePreviewUrl.isNullOrBlank()) {
                            0
                        } else {
                            message.media?.width?.coerceAtLeast(0) ?: 0
                        },
                    imageHeight =
                        if (imagePreviewUrl.isNullOrBlank()) {
                            0
                        } else {
                            message.media?.height?.coerceAtLeast(0) ?: 0
                        },
                    fileName = message.fileMeta?.fileName.orEmpty(),
                    fileSize = message.fileMeta?.fileSize?.coerceAtLeast(0L) ?: 0L,
                    fileUrl = message.fileMeta?.fileUrl.orEmpty(),
                    mimeType = message.fileMeta?.mimeType.orEmpty(),
                )
            }
        // Each line is "sender: summary" in timestamp order, for example "Ann: hello".
        val mergedLines = cardItems.joinToString("\n") { "${it.senderName}: ${it.summary}" }
        return L10n.text(
            R.string.pages_chat_forward_card_template,
            sourceConversationName,
            mergedLines,
        ) +
            "\n" + encodeForwardRecordPayload(ForwardRecordPayload(title = cardTitle, items = cardItems))
    }
}
