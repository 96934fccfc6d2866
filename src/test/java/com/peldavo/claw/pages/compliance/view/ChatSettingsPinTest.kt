package com.peldavo.claw.pages.compliance.view

import androidx.compose.runtime.mutableStateOf
import com.peldavo.claw.common.network.api.mock.MockApiService
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.chat.api.ChatApi
import com.peldavo.claw.pages.conversationlist.awaitMain
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import com.peldavo.claw.pages.conversationlist.model.ConversationUiSync
import com.peldavo.claw.pages.conversationlist.startHomeSession
import com.peldavo.claw.pages.conversationlist.viewmodel.ConversationListViewModel
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The chat settings' pin switch against the mock backend. */
@RunWith(RobolectricTestRunner::class)
class ChatSettingsPinTest {
    @Test
    fun pinSwitchPutsTheGroupPinnedOnTopOfTheHomeList() {
        startHomeSession("u_pin_${System.nanoTime()}")
        val group = runBlocking { MockApiService.getGroups(AuthState.userId()) }.first()
        val updating = mutableStateOf(false)
        // As the page has it once the group info loaded: the IM group id stands in for a blank raw id.
        togglePin(
            MainScope(), updating, group.id, "", ConversationType.GROUP, ChatApi(), mutableStateOf(group.imGroupId),
            RuntimeEnvironment.getApplication(), mutableStateOf(false), target = true,
        )
        awaitMain("pin sent") { !updating.value }

        // The list's local overrides go with the session (signing in again); the server's pin must hold.
        ConversationUiSync.resetSessionScopedState()
        val list = ConversationListViewModel().also { it.loadConversations(false) }
        awaitMain("list") { list.conversations.isNotEmpty() }
        assertTrue(list.conversations.first().let { it.id == group.id && it.isPinned })
    }
}
