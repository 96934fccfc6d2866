/*
 * Checks the home conversation list against the mock backend, with each test signed in under a new
 * user id by startHomeSession. loaded() clears the persisted list cache, creates a view model and
 * runs the main looper until group conversations have arrived, so every list it returns comes from
 * the server. The tests cover newest-first ordering, whether deletes and mutes still hold for a
 * newly loaded model, a pin moving an old group to the top, the tab badge counting only unmuted
 * unread messages, and the guide moving from CREATING to DONE and then being cleared.
 */
package com.peldavo.claw.pages.conversationlist

import com.peldavo.claw.common.storage.ApiCacheManager
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.conversationlist.model.ChatTabBadgeSync
import com.peldavo.claw.pages.conversationlist.model.Conversation
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import com.peldavo.claw.pages.conversationlist.model.ConversationUiSync
import com.peldavo.claw.pages.conversationlist.model.GuideOnboardingState
import com.peldavo.claw.pages.conversationlist.model.GuideOverlayStage
import com.peldavo.claw.pages.conversationlist.model.GuideQuerySnapshot
import com.peldavo.claw.pages.conversationlist.viewmodel.ConversationListViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The home list against the mock backend: order, pins, deletes, the tab badge and the guide. */
@RunWith(RobolectricTestRunner::class)
class ConversationListViewModelTest {
    /**
     * A nanoTime suffix gives each test its own user id.
     */
    @Before
    fun signIn() = startHomeSession("u_home_${System.nanoTime()}")

    /** A new view model that loaded the server list (the persisted list cache is cleared first). */
    private fun loaded(): ConversationListViewModel {
        // An empty cache string means the new view model cannot show a stored list in place of the
        // server's.
        ApiCacheManager.saveConversationListCache(AuthState.userId(), "")
        return ConversationListViewModel().also { vm ->
            vm.loadConversations(false)
            // Waits for a group in particular, since groups are the only conversations the tests
            // act on.
            awaitMain("list") { vm.conversations.any { it.conversationType == ConversationType.GROUP } }
        }
    }

    // Overrides and matches are exercised on group conversations only: for lobster ids they go
    // through the peer-id normalizers, whose blank prefix literals (kept as the code has them) throw.
    @Test
    fun listIsNewestFirstDeletesAndMutesStickInMockModeAndAPinnedGroupMovesToTheTop() {
        val vm = loaded()
        val times = vm.conversations.map { it.lastMessageTime }
        // Newest first means lastMessageTime is descending along the list.
        assertEquals(times.sortedDescending(), times)
        val groups = vm.conversations.filter { it.conversationType == ConversationType.GROUP }
        // The mock backend seeds exactly two groups for a new user.
        assertEquals(2, groups.size)

        // The delete is checked at once: the entry leaves the view model's list without waiting
        // for the looper.
        vm.deleteConversation(groups[0])
        assertTrue(vm.conversations.none { it.id == groups[0].id })
        vm.toggleMuted(groups[1])
        // A second model loaded from the server still lacks the deleted group and still shows the
        // mute, so both changes persisted.
        val reloaded = loaded()
        assertTrue(reloaded.conversations.none { it.id == groups[0].id })
        assertTrue(reloaded.conversations.single { it.id == groups[1].id }.isMuted)
        vm.conversations = emptyList() // the first list (with lobsters) takes no part in the pin below

        // A time of 1L would sort this group last, so only the pin can bring it to the top.
        val older = groups[1].copy(lastMessageTime = 1L)
        reloaded.conversations = listOf(groups[0].copy(id = "group_other"), older)
        reloaded.togglePinned(older)
        // The reorder after pinning is waited for on the main looper.
        awaitMain("pin") { reloaded.conversations.first().id == older.id }
        assertTrue(reloaded.conversations.first().isPinned)
    }

    @Test
    fun unreadTotalOfUnmutedConversationsReachesTheChatTabBadge() {
        val vm = ConversationListViewModel()
        vm.conversations = listOf(
            Conversation("a", "A", "", "hi", 3L, 2, ConversationType.GROUP),
            Conversation("b", "B", "", "yo", 2L, 5, ConversationType.GROUP),
            Conversation("c", "C", "", "ok", 1L, 4, ConversationType.GROUP, isMuted = true),
        )
        // Only unmuted conversations count: 2 + 5 = 7, and c's 4 are left out.
        assertEquals(7, ChatTabBadgeSync.totalUnreadCount.value)

        // Muting b drops its 5, which leaves 2.
        vm.toggleMuted(vm.conversations[1])
        assertEquals(2, ChatTabBadgeSync.totalUnreadCount.value)
        // Reading a up to time 3L clears its 2; the badge reaches 0 only after the main looper
        // runs.
        ConversationUiSync.publishConversationRead("a", ConversationType.GROUP, 3L)
        awaitMain("read") { ChatTabBadgeSync.totalUnreadCount.value == 0 }
    }

    @Test
    fun guideMovesFromCreatingToDoneWhenTheStarterGroupsAppear() {
        // The guide is left incomplete, with a CREATING state whose one query names a starter
        // group, before the list loads.
        AuthState.saveGuideCompleted(false)
        val state = GuideOnboardingState(
            stage = GuideOverlayStage.CREATING,
            submittedAt = System.currentTimeMillis(),
            selectedQueries = listOf(GuideQuerySnapshot("q1", "日报", defaultGroupName = "产品讨论组")),
        )
        AuthState.saveGuideOnboardingState(state.toJson())
        val vm = loaded()
        // Once the named starter group appears in the loaded list, the stage becomes DONE and q1
        // is recorded as created.
        awaitMain("guide done") { vm.guideOnboardingState?.stage == GuideOverlayStage.DONE }
        assertEquals(setOf("q1"), vm.guideOnboardingState?.createdQueryIds)

        // Completing the guide clears both the view model's state and the stored state, and marks
        // the guide completed.
        vm.completeGuideAndDismiss()
        assertEquals(null, vm.guideOnboardingState)
        assertTrue(AuthState.isGuideCompleted())
        assertTrue(AuthState.guideOnboardingState().isBlank())
    }
}
