/*
 * Passes a single pending clear-history request from publishers to observers through a StateFlow.
 * A publish replaces whatever request is pending. An observer collects the flow, uses matches to
 * check whether the request targets its own conversation, and calls consume once it has acted.
 * Consume clears the slot only if it still holds a request with the same createdAt. Matching
 * builds sets of ID variants with known prefixes stripped and added, and compares them without
 * regard to case.
 */
package com.peldavo.claw.pages.chat.model

import com.peldavo.claw.pages.conversationlist.model.ConversationType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object ChatHistoryClearSync {
    /**
     * Holds one request only, so an unconsumed request is overwritten by the next publish.
     */
    private val pendingRequest = MutableStateFlow<ChatHistoryClearRequest?>(null)

    fun observePendingRequest(): StateFlow<ChatHistoryClearRequest?> = pendingRequest.asStateFlow()

    fun publish(
        conversationId: String,
        conversationType: ConversationType,
        rawConversationId: String = "",
    ) {
        val normalizedConversationId = conversationId.trim()
        // A blank conversation ID is ignored and nothing is published.
        if (normalizedConversationId.isBlank()) {
            return
        }
        pendingRequest.value =
            ChatHistoryClearRequest(
                conversationId = normalizedConversationId,
                conversationType = conversationType,
                rawConversationId = rawConversationId.trim(),
            )
    }

    fun consume(request: ChatHistoryClearRequest) {
        val current = pendingRequest.value ?: return
        // Comparing createdAt means consuming a stale request leaves a newer one pending. Two
        // requests created in the same millisecond are treated as the same request.
        if (current.createdAt == request.createdAt) {
            pendingRequest.value = null
        }
    }

    fun matches(
        request: ChatHistoryClearRequest,
        conversationId: String,
        conversationType: ConversationType,
        rawConversationId: String = "",
    ): Boolean {
        // Requests never match across conversation types, whatever the IDs.
        if (request.conversationType != conversationType) {
            return false
        }
        val left = buildConversationKeys(
            conversationId = request.conversationId,
            rawConversationId = request.rawConversationId,
            conversationType = request.conversationType,
        )
        val right = buildConversationKeys(
            conversationId = conversationId,
            rawConversationId = rawConversationId,
            conversationType = conversationType,
        )
        // True if any key is shared, ignoring case. For example, a GROUP request "group_42" and a
        // caller ID "GROUP42" both normalize to "42", so they match.
        return left.any { lhs ->
            right.any { rhs ->
                rhs.equals(lhs, ignoreCase = true)
            }
        }
    }

    private fun buildConversationKeys(
        conversationId: String,
        rawConversationId: String,
        conversationType: ConversationType,
    ): Set<String> {
        // The linked set removes duplicate variants and keeps them in insertion order.
        val keys = linkedSetOf<String>()
        listOf(conversationId, rawConversationId)
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .forEach { value ->
                keys += value
                // Types other than GROUP and LOBSTER contribute only the trimmed raw values.
                when (conversationType) {
                    ConversationType.GROUP -> {
                        val normalized = normalizeGroupId(value)
                        if (normalized.isNotBlank()) {
                            keys += normalized
                            keys += "group_$normalized"
                            keys += "GROUP$normalized"
                            keys += "GROUP_$normalized"
                        }
                    }

                    // LOBSTER IDs are stripped by normalizeC2CId, and user_ and lobster_ variants
                    // of the result are added.
                    ConversationType.LOBSTER -> {
                        val normalized = normalizeC2CId(value)
                        if (normalized.isNotBlank()) {
                            keys += normalized
                            keys += "user_$normalized"
                            keys += "lobster_$normalized"
                            keys += "$normalized"
                            keys += "$normalized"
                        }
                    }

                    else -> Unit
                }
            }
        return keys
    }

    private fun normalizeGroupId(value: String): String {
        var current = value.trim()
        // Runs at most four passes, each removing one prefix, and stops early once a pass changes
        // nothing. For example, "group_GROUP_7" becomes "GROUP_7" and then "7".
        repeat(4) {
            val next =
                when {
                    // "GROUP_" is tested before "GROUP" so the underscore is removed with the
                    // prefix; the other order would turn "GROUP_7" into "_7".
                    current.startsWith("GROUP_", ignoreCase = true) -> {
                        current.substring(6).trim()
                    }
                    current.startsWith("GROUP", ignoreCase = true) -> {
                        current.substring(5).trimStart(*charArrayOf()).trim()
                    }
                    current.startsWith("group_", ignoreCase = true) -> {
                        current.substring(6).trim()
                    }
                    current.startsWith("group", ignoreCase = true) -> {
                        current.substring(5).trimStart(*charArrayOf()).trim()
                    }
                    else -> current
                }
            if (next == current) {
                return current
            }
            current = next
        }
        return current
    }

    private fun normalizeC2CId(value: String): String {
        var current = value.trim()
        // Uses the same loop as normalizeGroupId: at most four passes, each applying the first
        // branch whose prefix matches, returning once a pass leaves the value unchanged.
        repeat(4) {
            val next =
                when {
                    current.startsWith("", ignoreCase = true) -> {
                        current.substring(4).trim()
                    }
                    current.startsWith("", ignoreCase = true) -> {
                        current.substring(3).trimStart(*charArrayOf()).trim()
                    }
                    current.startsWith("user_", ignoreCase = true) -> {
                        current.substring(5).trim()
                    }
                    current.startsWith("lobster_", ignoreCase = true) -> {
                        current.substring(8).trim()
                    }
                    else -> current
                }
            if (next == current) {
                return current
            }
            current = next
        }
        return current
    }
}
