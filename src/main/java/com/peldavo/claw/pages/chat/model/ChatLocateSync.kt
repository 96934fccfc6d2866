/*
 * A process-wide slot hands one locate request from publisher to observer, who clears it via
 * consume.
 */
package com.peldavo.claw.pages.chat.model

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Holds the pending locate request until a matching request is consumed. */
object ChatLocateSync {
    /**
     * Starts empty; publish replaces rather than queues.
     */
    private val pendingRequest = MutableStateFlow<ChatLocateRequest?>(null)

    fun observePendingRequest(): StateFlow<ChatLocateRequest?> = pendingRequest.asStateFlow()

    fun publish(conversationId: String, messageId: String) {
        // Blank ids are ignored, keeping any earlier request.
        if (conversationId.isBlank() || messageId.isBlank()) return
        pendingRequest.value = ChatLocateRequest(
            conversationId = conversationId,
            messageId = messageId,
        )
    }

    fun consume(request: ChatLocateRequest) {
        pendingRequest.value?.let { current ->
            if (current.createdAt == request.createdAt) {
                pendingRequest.value = null
            }
        }
    }
}
