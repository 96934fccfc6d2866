package com.peldavo.claw.common.network.api.real

import com.peldavo.claw.R
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.log.Logger
import com.peldavo.claw.common.network.api.ApiService
import com.google.gson.JsonElement
import com.google.gson.JsonObject

class RealApiService : ApiService {

    private companion object

    // Remote URLs are kept as they are; local images are uploaded first and replaced by their URL.
    private suspend fun resolveComplaintEvidenceUrls(userId: String, imageUris: List<String>): List<String> {
        val output = mutableListOf<String>()
        imageUris.forEach { raw ->
            val target = raw.trim()
            if (target.isEmpty()) return@forEach
            if (target.startsWith("http://", true) || target.startsWith("https://", true)) {
                output += target
                return@forEach
            }
            runCatching {
                val uploaded = uploadMedia(userId, target, "complaint")
                uploaded.url.trim()
            }.onFailure { err ->
                Logger.d("RealApiService", "upload complaint evidence failed: ${err.message}")
            }.getOrNull()?.takeIf { it.isNotBlank() }?.let(output::add)
        }
        return output
    }

    private suspend fun resolveUserFeedbackImageUrls(userId: String, imageUris: List<String>): List<String> {
        val output = mutableListOf<String>()
        imageUris.forEach { raw ->
            val target = raw.trim()
            if (target.isEmpty()) return@forEach
            if (target.startsWith("http://", true) || target.startsWith("https://", true)) {
                output += target
                return@forEach
            }
            runCatching {
                val uploaded = uploadMedia(userId, target, "feedback")
                uploaded.url.trim()
            }.onFailure { err ->
                Logger.d("RealApiService", "upload feedback image failed: ${err.message}")
            }.getOrNull()?.takeIf { it.isNotBlank() }?.let(output::add)
        }
        return output
    }

    // Tries every endpoint with every payload until one succeeds; rethrows the last failure otherwise.
    private suspend fun postJsonWithEndpointFallback(
        endpoints: List<String>,
        payloadCandidates: List<JsonObject>,
        endpointAlias: String,
    ): JsonElement {
        // Normalizes " /v1/x" to "v1/x", drops blank entries and removes duplicates while keeping
        // the first-seen order.
        val orderedEndpoints = endpoints.mapNotNull { endpoint ->
            endpoint.trim().trimStart('/').ifBlank { null }
        }.distinct()
        check(orderedEndpoints.isNotEmpty()) {
            L10n.text(R.string.error_response_empty)
        }
        // With no payloads given, each endpoint is tried once with an empty object.
        val orderedPayloads = payloadCandidates.ifEmpty { listOf(JsonObject()) }
        var lastError: Throwable? = null
        // Every payload is tried on one endpoint before moving to the next. A business error
        // raised by resolveCommonApiPayload also moves on to the next candidate.
        for (endpoint in orderedEndpoints) {
            for (payload in orderedPayloads) {
                try {
                    return resolveCommonApiPayload(
                        getBackend().postDynamic(endpoint, payload)
                    )
                } catch (err: Throwable) {
                    lastError = err
                    Logger.d(
                        "RealApiService",
                        "[$endpointAlias] endpoint=$endpoint failed: ${err.message}",
                    )
                }
            }
        }
        throw lastError ?: IllegalStateException(L10n.text(R.string.error_response_empty))
    }

    private fun resolveCommonApiPayload(raw: JsonElement): JsonElement {
        // Arrays and primitives are returned unchanged, without any error_code or success check.
        val root = raw.asJsonObjectOrNull() ?: return raw
        val errorCode = root.longField("error_code", "errorCode")
        // A missing or zero error_code counts as success; any other value throws
        // IllegalStateException.
        if (errorCode != null && errorCode != 0L) {
            val errorMessage = root.stringField("error_message", "message").firstNonBlank(
                L10n.text(R.string.error_request_failed, errorCode.toInt())
            )
            error(errorMessage)
        }
        val success = root.boolField("success")
        // Only an explicit false fails; a missing success field passes.
        if (success == false) {
            error(root.stringField("message", "error_message").firstNonBlank(
                L10n.text(R.string.error_response_empty)
            ))
        }
        // Unwraps "data" only when it is present and not JSON null; otherwise the whole root
        // object is returned.
        return root.get("data")?.takeIf { !it.isJsonNull } ?: root
    }

}
