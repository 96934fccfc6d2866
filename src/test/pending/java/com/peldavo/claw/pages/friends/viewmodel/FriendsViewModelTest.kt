package com.peldavo.claw.pages.friends.viewmodel

import android.app.Application
import com.peldavo.claw.pages.awaitMain
import com.peldavo.claw.pages.signIn
import com.peldavo.claw.pages.startMockBackend
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J24/J26: the contacts page lists the pending request; accepting adds the friend, declining does not. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FriendsViewModelTest {
    @Before
    fun setUp() = startMockBackend()

    /** Each mock user starts with one pending request, from user_zhaoting. */
    private fun answerTheSeededRequest(userId: String, action: String): FriendsViewModel {
        signIn(userId)
        val vm = FriendsViewModel()
        vm.refresh()
        awaitMain { vm.pendingFriendRequests.isNotEmpty() }
        val request = vm.pendingFriendRequests.single()
        vm.handleFriendRequest(request.id, action)
        awaitMain { vm.pendingFriendRequests.isEmpty() }
        return vm
    }

    @Test
    fun acceptAddsTheFriendAndDeclineDoesNot() {
        val accepted = answerTheSeededRequest("user_13900000001", "accept")
        assertTrue(accepted.friends.any { it.userId == "user_zhaoting" })
        val declined = answerTheSeededRequest("user_13900000002", "reject")
        assertFalse(declined.friends.any { it.userId == "user_zhaoting" })
        assertTrue(declined.friends.isNotEmpty())
    }
}
