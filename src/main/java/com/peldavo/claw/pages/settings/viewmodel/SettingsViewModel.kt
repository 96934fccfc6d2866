/*
 * Backs the settings screen: it holds the current language as Compose state, switches it, logs
 * out, and clears every conversation's history. Logout ends the IM session while ignoring its
 * errors, then clears auth, resets conversation state and tab and icon badges, and finally calls
 * back. Clearing fetches the conversation list from the mock backend or the IM client and clears
 * each conversation in turn. It publishes each success and reports counts through the callback. A
 * flag drops repeat calls while a run is in flight.
 */
package com.peldavo.claw.pages.settings.viewmodel

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope
import com.peldavo.claw.R
import com.peldavo.claw.common.app.AppConfig
import com.peldavo.claw.common.base.BaseViewModel
import com.peldavo.claw.common.i18n.AppLanguage
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.i18n.LanguageManager
import com.peldavo.claw.common.network.api.ApiProvider
import com.peldavo.claw.common.network.im.IMClient
import com.peldavo.claw.common.notification.badge.AppIconBadgeManager
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.chat.api.chatApiClearConversationHistory
import com.peldavo.claw.pages.conversationlist.model.ChatTabBadgeSync
import com.peldavo.claw.pages.conversationlist.model.ConversationUiSync
import com.peldavo.claw.pages.friends.model.ContactsTabBadgeSync
import kotlinx.coroutines.launch

class SettingsViewModel : BaseViewModel() {
    /**
     * Set while a clear-all run is active and reset on both exits of the launched coroutine, so
     * later calls are accepted again.
     */
    private var clearingChatRecords = false

    var currentLanguage by mutableStateOf(LanguageManager.currentLanguage())
        private set

    fun switchLanguage(context: Context, language: AppLanguage): Boolean {
        val switched = LanguageManager.switchLanguage(context, language)
        // Reads the language back from the manager after the switch, so the state shows what
        // actually took effect even when the switch returns false.
        currentLanguage = LanguageManager.currentLanguage(context)
        return switched
    }

    fun logout(onDone: () -> Unit) {
        viewModelScope.launch {
            // IM logout failures are swallowed so the local session and badges are still cleared.
            try {
                IMClient.logout()
            } catch (_: Throwable) {
            }
            AuthState.clearAll()
            ConversationUiSync.resetSessionScopedState()
            ContactsTabBadgeSync.setPendingFriendRequestCount(0)
            ChatTabBadgeSync.setTotalUnreadCount(0)
            AppIconBadgeManager.clear("settings-logout")
            onDone()
        }
    }

    fun clearAllChatRecords(onDone: (ClearChatRecordsResult) -> Unit) {
        if (clearingChatRecords) return
        // Without a session nothing is fetched, and the result reports zero cleared and zero
        // failed.
        if (!AuthState.hasSession()) {
            onDone(ClearChatRecordsResult(clearedCount = 0, failedCount = 0))
            return
        }

        clearingChatRecords = true
        viewModelScope.launch {
            val conversations = try {
                // The mock IM keeps no conversations; in mock mode the mock backend's list holds them.
                if (AppConfig.isMockMode) ApiProvider.apiService.getConversations(AuthState.userId()) else IMClient.getConversations()
            } catch (throwable: Throwable) {
                emitError(throwable.message.orEmpty().ifBlank { L10n.text(R.string.common_error_unknown) })
                clearingChatRecords = false
                // A failed list fetch counts as one failure, since no per-conversation counts
                // exist yet.
                onDone(ClearChatRecordsResult(clearedCount = 0, failedCount = 1))
                return@launch
            }

            var clearedCount = 0
            var failedCount = 0
            var firstError: Throwable? = null
            conversations.forEach { conversation ->
                val conversationId = conversation.id.trim()
                // Conversations with blank IDs are skipped and counted neither as cleared nor as
                // failed.
                if (conversationId.isBlank()) return@forEach
                val rawConversationId = conversation.rawConversationId.trim()
                // Cleared as a chat's own clear history does: IM history, then the local history (RealApiService)
                // or the mock's messages. A failure in any step counts this conversation as failed.
                runCatching {
                    chatApiClearConversationHistory(conversationId, conversation.conversationType, rawConversationId)
                }.onSuccess {
                    clearedCount += 1
                    ConversationUiSync.publishConversationCleared(
                        conversationId,
                        conversation.conversationType,
                        rawConversationId,
                    )
                }.onFailure {
                    failedCount += 1
                    // Only the first failure is kept, for the error message emitted after the
                    // loop.
                    if (firstError == null) firstError = it
                }
            }

            // An error shows only when nothing was cleared: 2 cleared and 1 failed emits none,
            // while 0 cleared and 3 failed emits the first error.
            if (failedCount > 0 && clearedCount == 0) {
                emitError(firstError?.message.orEmpty().ifBlank { L10n.text(R.string.common_error_unknown) })
            }
            clearingChatRecords = false
            onDone(ClearChatRecordsResult(clearedCount = clearedCount, failedCount = failedCount))
        }
    }
}
