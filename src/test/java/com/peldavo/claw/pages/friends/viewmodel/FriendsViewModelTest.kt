package com.peldavo.claw.pages.friends.viewmodel

import com.peldavo.claw.common.network.api.mock.MockApiService
import com.peldavo.claw.pages.awaitMain
import com.peldavo.claw.pages.signIn
import com.peldavo.claw.pages.startMockBackend
import com.peldavo.claw.pages.tasks.model.TodoStatus
import com.peldavo.claw.pages.tasks.model.TodoType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The new-friends page answers the pending request; accepting adds the friend, declining does not.
 * (The page's list comes from refresh, which fails in this build on the blank id prefixes of normalizeEntityId.)
 */
@RunWith(RobolectricTestRunner::class)
class FriendsViewModelTest {
    @Before
    fun setUp() = startMockBackend()

    /** Each mock user starts with one pending request, from user_zhaoting; returns the friends' ids after the answer. */
    private fun answerTheSeededRequest(userId: String, action: String): List<String> {
        signIn(userId)
        fun pending() = runBlocking { MockApiService.getTodos(userId, TodoStatus.PENDING, TodoType.FRIEND_REQUEST) }
        FriendsViewModel().handleFriendRequest(pending().single().id, action)
        awaitMain { pending().isEmpty() }
        return runBlocking { MockApiService.getFriends(userId) }.map { it.userId }
    }

    @Test
    fun acceptAddsTheFriendAndDeclineDoesNot() {
        assertTrue(answerTheSeededRequest("user_13900000001", "accept").contains("user_zhaoting"))
        val declined = answerTheSeededRequest("user_13900000002", "reject")
        assertFalse(declined.contains("user_zhaoting"))
        assertTrue(declined.isNotEmpty())
    }
}
