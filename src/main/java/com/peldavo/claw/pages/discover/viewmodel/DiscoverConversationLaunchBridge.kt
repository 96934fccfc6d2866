/*
 * Carries one-shot launch data from where a conversation is started to where it is opened. A
 * prompt and the public-agent state are each saved under a trimmed conversation id, and each is
 * removed the first time it is read. Both maps share one lock, and saving again for the same id
 * replaces the earlier value until it is consumed.
 */
package com.peldavo.claw.pages.discover.viewmodel

object DiscoverConversationLaunchBridge {
    data class PublicAgentLaunchState(
        val publicAgentId: Int = 0,
        val pipelineId: String = "",
        val lobsterStatus: String = "",
        val avatar: String = "",
    )

    private val lock = Any()
    private val promptByConversationId = linkedMapOf<String, String>()
    private val publicAgentStateByConversationId = linkedMapOf<String, PublicAgentLaunchState>()

    fun savePrompt(prompt: String, conversationId: String) {
        val normalizedPrompt = prompt.trim()
        val normalizedConversationId = conversationId.trim()
        /**
         * Saves nothing if the prompt or the id is blank; e.g. savePrompt(" hi ", " c1 ") stores
         * "hi" under "c1".
         */
        if (normalizedPrompt.isBlank() || normalizedConversationId.isBlank()) return
        synchronized(lock) {
            promptByConversationId[normalizedConversationId] = normalizedPrompt
        }
    }

    fun consumePrompt(conversationId: String): String {
        val normalizedConversationId = conversationId.trim()
        if (normalizedConversationId.isBlank()) return ""
        return synchronized(lock) {
            // Removing on read makes the prompt one-shot, so a second call or an unknown id
            // returns an empty string.
            promptByConversationId.remove(normalizedConversationId).orEmpty()
        }
    }

    fun savePublicAgentLaunchState(
        conversationId: String,
        state: PublicAgentLaunchState,
    ) {
        val normalizedConversationId = conversationId.trim()
        if (normalizedConversationId.isBlank()) return
        val normalizedState = state.copy(
            pipelineId = state.pipelineId.trim(),
            lobsterStatus = state.lobsterStatus.trim(),
            avatar = state.avatar.trim(),
        )
        // State with no positive id and every text field blank carries no information, so it is
        // dropped instead of stored.
        if (
            normalizedState.publicAgentId <= 0 &&
            normalizedState.pipelineId.isBlank() &&
            normalizedState.lobsterStatus.isBlank() &&
            normalizedState.avatar.isBlank()
        ) {
            return
        }
        synchronized(lock) {
            publicAgentStateByConversationId[normalizedConversationId] = normalizedState
        }
    }

    fun consumePublicAgentLaunchState(conversationId: String): PublicAgentLaunchState? {
        val normalizedConversationId = conversationId.trim()
        if (normalizedConversationId.isBlank()) return null
        return synchronized(lock) {
            // Null means nothing was saved for this id, or it was already consumed.
            publicAgentStateByConversationId.remove(normalizedConversationId)
        }
    }
}
