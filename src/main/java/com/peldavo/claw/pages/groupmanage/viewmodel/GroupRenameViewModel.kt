/*
 * Holds the editable name for renaming a group and sends it through the chat API. Call load first:
 * it stores the trimmed group id, shows the fallback name at once, and then replaces it with the
 * server's name if that name is non-blank. updateInput caps typed text. submit sends the trimmed
 * name, publishes the change to conversation list state and then runs the supplied callback.
 */
package com.peldavo.claw.pages.groupmanage.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.peldavo.claw.R
import com.peldavo.claw.common.base.BaseViewModel
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.chat.api.ChatApi
import com.peldavo.claw.pages.conversationlist.model.ConversationUiSync

class GroupRenameViewModel(
    private val api: ChatApi = ChatApi()
) : BaseViewModel() {
    private var groupId: String = ""

    var input: String by mutableStateOf("")
        private set

    val canSubmit: Boolean
        get() = input.trim().isNotEmpty()

    fun load(groupId: String, fallbackName: String) {
        this.groupId = groupId.trim()
        input = fallbackName.trim()
        // With a blank id or no session, the fallback name stays and no request is made.
        if (this.groupId.isBlank() || !AuthState.hasSession()) {
            return
        }

        launch(
            false,
            block = {
                api.getGroupInfo(
                    userId = AuthState.userId(),
                    groupId = this.groupId
                )
            },
            onSuccess = { group ->
                input = group.name.trim().ifBlank { fallbackName.trim() }
            }
        )
    }

    fun updateInput(value: String) {
        // Cuts input to 30 characters, so a 35-character paste keeps its first 30.
        input = value.take(MAX_NAME_LENGTH)
    }

    fun submit(onDone: () -> Unit = {}) {
        if (!AuthState.hasSession()) {
            return
        }
        // The id is empty until load stores one, so submitting before load returns without a
        // request.
        val targetConversationId = groupId.trim()
        if (targetConversationId.isBlank()) {
            return
        }
        val trimmedName = input.trim()
        if (trimmedName.isBlank()) {
            emitError(L10n.text(R.string.pages_chat_group_name_required))
            return
        }
        // Reached only after a session, an id and a non-blank name are confirmed; on success the
        // field shows the trimmed name that was sent.
        launch(
            block = {
                api.updateGroupName(
                    userId = AuthState.userId(),
                    groupId = targetConversationId,
                    name = trimmedName
                )
            },
            onSuccess = {
                input = trimmedName
                ConversationUiSync.publishGroupNameChanged(
                    conversationId = targetConversationId,
                    newName = trimmedName
                )
                emitError(L10n.text(R.string.pages_chat_group_name_updated))
                onDone()
            }
        )
    }

    companion object {
        private const val MAX_NAME_LENGTH = 30
    }
}
