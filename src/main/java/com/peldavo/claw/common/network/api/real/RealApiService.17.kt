package com.peldavo.claw.common.network.api.real

import com.peldavo.claw.R
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.log.Logger
import com.peldavo.claw.common.network.api.ApiService
import com.peldavo.claw.common.network.api.ComplaintSubmitRequest
import com.peldavo.claw.common.network.api.ComplaintSubmitResult
import com.peldavo.claw.common.network.api.GuideQueryItem
import com.peldavo.claw.common.network.api.GuideQuerySubmitResult
import com.peldavo.claw.common.network.asr.AsrGrpcClient
import com.peldavo.claw.common.network.tts.TtsGrpcClient
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.chat.model.VoiceMeta
import com.google.gson.JsonObject
import java.util.UUID

// ApiService backed by the real backend: chat, voice, guide query, complaint and feedback calls.
class RealApiService(
    private val platformContext: PlatformContext,
    private val authSessionRepository: AuthSessionRepository? = null
) : ApiService {
    private val localGroupMessages = mutableMapOf<String, MutableList<Message>>()
    private val localConversationMessages = mutableMapOf<String, MutableList<Message>>()

    override suspend fun sendGroupVoiceMessage(
        groupId: String,
        userId: String,
        voiceMeta: VoiceMeta
    ): Message {
        val normalizedUserId = userId.trim()
        val normalizedGroupId = groupId.trim()
        val uploadSource = resolveVoiceUploadUri(voiceMeta)
        val upload = resolveMessageMediaUpload(userId = normalizedUserId, mediaUri = uploadSource)
        // A negative upload size is sent as 0.
        val size = upload.size.coerceAtLeast(0L)
        val duration = resolveVoiceDurationSeconds(voiceMeta)

        ensureSuccess(
            getBackend().sendGroupMessage(
                SendGroupMessageRequest(
                    userId = normalizedUserId,
                    groupId = normalizedGroupId,
                    messageType = "voice",
                    voice = MessageVoicePayload(
                        voiceUrl = upload.url,
                        size = size,
                        duration = duration
                    )
                )
            )
        )

        // The local copy is built only after the send call and its success check return.
        val localMessage = buildLocalVoiceMessage(
            conversationId = normalizedGroupId,
            userId = normalizedUserId,
            voiceMeta = voiceMeta,
            remoteUrl = upload.url
        )
        // The same message instance is added to both local caches.
        localConversationMessages.getOrPut(groupId) { mutableListOf() }.add(localMessage)
        localGroupMessages.getOrPut(groupId) { mutableListOf() }.add(localMessage)
        return localMessage
    }

    override suspend fun transcribeVoiceMessage(
        userId: String,
        voiceMeta: VoiceMeta
    ): String = AsrGrpcClient.transcribe(voiceMeta).trim()

    override suspend fun synthesizeTextMessage(
        userId: String,
        text: String
    ): VoiceMeta = TtsGrpcClient.synthesize(text)

    override suspend fun getGuideQueries(): List<GuideQueryItem> {
        val envelope = getBackend().listGuideQueries()
        // Missing data is treated as no queries.
        val queries = requireData(envelope) ?: emptyList()
        return queries.map { it.toGuideQueryItem() }
    }

    override suspend fun submitGuideQueryTasks(
        userId: String,
        queryIds: List<String>
    ): GuideQuerySubmitResult {
        // Trims, drops blanks and removes duplicates, e.g. [" a", "a", " "] becomes ["a"].
        val filtered = queryIds.map { it.trim() }.filter { it.isNotBlank() }.distinct()
        // Nothing valid to submit, so the backend is not called.
        if (filtered.isEmpty()) {
            return GuideQuerySubmitResult(acceptedCount = 0)
        }
        val envelope = getBackend().submitGuideQueryTasks(
            GuideQuerySubmitRequest(
                userId = userId,
                queryIds = filtered
            )
        )
        ensureSuccess(envelope)
        // The count is the number of ids sent, not a figure reported by the server.
        return GuideQuerySubmitResult(acceptedCount = filtered.size)
    }

    override suspend fun submitComplaint(request: ComplaintSubmitRequest): ComplaintSubmitResult {
        // A blank user id is rejected before any evidence upload.
        if (request.userId.trim().isBlank()) {
            throw IllegalArgumentException(L10n.text(R.string.error_response_empty))
        }

        val resolvedEvidenceUrls = resolveComplaintEvidenceUrls(request.userId, request.imageUris)
        // Evidence is uploaded before this call, so the uploads stay in place even if the submit
        // fails.
        val responseElement = runCatching {
            val payloadCandidates = buildComplaintSubmitPayloadCandidates(request, resolvedEvidenceUrls)
            postJsonWithEndpointFallback(
                endpoints = COMPLAINT_SUBMIT_ENDPOINTS,
                payloadCandidates = payloadCandidates,
                endpointAlias = "complaint-submit"
            )
        }.getOrElse { throwable ->
            // An empty response body counts as success; any other failure is rethrown.
            if (!isJsonEndOfInputError(throwable)) {
                throw throwable
            }
            Logger.d("RealApiService", "[complaint-submit] ignore empty json response: ${throwable.message.orEmpty()}")
            JsonObject()
        }
        // A response that is not a JSON object, including the empty-body case, is read as an empty
        // object.
        val responseObject = responseElement.asJsonObjectOrNull() ?: JsonObject()
        // Accepts several spellings of the id field; if none is usable, the generated id below is
        // used.
        val returnedComplaintId = responseObject.stringField(
            "complaint_id",
            "complaintId",
            "report_id",
            "reportId",
            "id"
        )
        // "complaint_" plus the first 10 hex characters of a random UUID with dashes removed, e.g.
        // "complaint_3f2a9c01b7".
        val fallbackComplaintId = "complaint_${UUID.randomUUID().toString().replace("-", "").take(10)}"
        val complaintId = firstNonBlank(returnedComplaintId, fallbackComplaintId)
        val successMessage = firstNonBlank(
            responseObject.stringField(
                "success_message",
                "successMessage",
                "message",
                "msg"
            ),
            L10n.text(R.string.pages_report_evidence_submit_success)
        )
        return ComplaintSubmitResult(
            complaintId = complaintId,
            successMessage = successMessage
        )
    }

    override suspend fun getUserFeedbackTypes(): List<String> {
        val envelope = getBackend().getUserFeedbackTypes()
        ensureSuccess(envelope)
        // Missing data yields an empty list; entries are trimmed and blank ones dropped.
        val raw = envelope.data.orEmpty()
        return raw.map { it.trim() }.filter { it.isNotBlank() }
    }
}
