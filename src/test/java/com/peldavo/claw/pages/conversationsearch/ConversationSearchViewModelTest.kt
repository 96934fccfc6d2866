/*
 * Checks global search and in-chat search against the data the mock backend seeds for a user.
 * Global search is run three times with keywords that each hit one kind of result: a chat name, a
 * message, a contact. In-chat search binds to a seeded group, waits for its history to load, then
 * filters and names senders locally.
 */
package com.peldavo.claw.pages.conversationsearch

import com.peldavo.claw.pages.chat.model.MessageSenderType
import com.peldavo.claw.pages.chatsearch.viewmodel.ChatSearchViewModel
import com.peldavo.claw.pages.conversationlist.awaitMain
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import com.peldavo.claw.pages.conversationlist.startHomeSession
import com.peldavo.claw.pages.conversationsearch.viewmodel.ConversationSearchViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Global search and in-chat search against the mock backend's seeded friends, groups and messages. */
@RunWith(RobolectricTestRunner::class)
class ConversationSearchViewModelTest {
    /**
     * JUnit creates a new instance for each test, so every test gets its own id, whose last four
     * characters also fix the demo group id.
     */
    private val userId = "u_search_${System.nanoTime()}"

    @Before
    fun signIn() = startHomeSession(userId)

    @Test
    fun searchFindsChatsMessagesAndContacts() {
        val vm = ConversationSearchViewModel()
        vm.updateKeyword("产品")
        vm.search()
        awaitMain("chats") { vm.conversationResults.isNotEmpty() }
        // Only one chat name contains the keyword.
        assertEquals("产品讨论组", vm.conversationResults.single().clawName)

        vm.updateKeyword("站会")
        vm.search()
        // Waiting until searchingMessages is false as well makes sure the message results are
        // final.
        awaitMain("messages") { vm.messageResults.isNotEmpty() && !vm.searchingMessages }
        val hit = vm.messageResults.single()
        assertEquals("技术同步群", hit.conversation.clawName)
        assertTrue(hit.latestMessage.content.contains("站会"))

        vm.updateKeyword("张伟")
        vm.search()
        awaitMain("contacts") { vm.contactResults.isNotEmpty() }
        assertEquals("user_zhangwei", vm.contactResults.single().userId)
    }

    @Test
    fun inChatSearchFiltersTheConversationsMessages() {
        // Uses the same naming as the seeded demo groups, built from the user id.
        val groupId = "group_demo_${userId.takeLast(4)}_2"
        val vm = ChatSearchViewModel()
        vm.bind(groupId, ConversationType.GROUP.value)
        awaitMain("history") { vm.allMessages.isNotEmpty() }
        vm.updateKeyword("纪要")
        // The results are read without waiting, because filtering the loaded messages happens as
        // soon as the keyword changes.
        assertEquals(1, vm.results.size)
        vm.updateKeyword("不存在的词")
        assertTrue(vm.results.isEmpty())
    }

    @Test
    fun inChatSearchNamesASenderWithoutProfileByTheMessagesSenderName() {
        val vm = ChatSearchViewModel()
        vm.bind("group_demo_${userId.takeLast(4)}_2", ConversationType.GROUP.value)
        awaitMain("history") { vm.allMessages.isNotEmpty() }
        // A loaded message is copied with a sender id that has no profile; its senderDisplayName
        // is the only name available.
        val fromLeftMember = vm.allMessages.first().copy(sender = MessageSenderType.USER, senderUserId = "user_left_member", senderDisplayName = "老王")
        assertEquals("老王", vm.resolveSenderName(fromLeftMember))
    }
}
