/*
 * Drives GroupCreateViewModel and FaceToFaceGroupViewModel against the mock backend, waiting on
 * main-thread state with awaitMain. Group membership is read straight from MockApiService. The
 * first test picks two friends and expects the creator and both friends in the group. The second
 * test has two users enter the same four-digit room code one after the other and creates the group
 * from the second user's model.
 */
package com.peldavo.claw.pages.groupcreate.viewmodel

import com.peldavo.claw.common.network.api.mock.MockApiService
import com.peldavo.claw.pages.awaitMain
import com.peldavo.claw.pages.facetofacegroup.viewmodel.FaceToFaceGroupViewModel
import com.peldavo.claw.pages.signIn
import com.peldavo.claw.pages.startMockBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A group from picked friends, and a face-to-face group once two people share a room code. */
@RunWith(RobolectricTestRunner::class)
class GroupCreateViewModelTest {
    @Before
    fun setUp() = startMockBackend()

    @Test
    fun pickedFriendsBecomeTheGroup() {
        signIn("user_13700000001")
        val vm = GroupCreateViewModel()
        vm.refresh()
        // At least two friends must have loaded before the first two can be toggled.
        awaitMain { vm.friends.size >= 2 }
        vm.toggleFriend(vm.friends[0].userId)
        vm.toggleFriend(vm.friends[1].userId)
        vm.createGroup()
        awaitMain { vm.createSucceeded }
        val group = vm.createdGroupInfo!!
        val memberIds = runBlocking { MockApiService.getGroupMembers("user_13700000001", group.id) }.map { it.userId }
        // containsAll rather than equality, so the group may hold more members than these three.
        assertTrue(memberIds.toString(), memberIds.containsAll(listOf("user_13700000001", vm.friends[0].userId, vm.friends[1].userId)))
    }

    @Test
    fun faceToFaceGroupNeedsTwoPeopleInTheRoom() {
        fun enter(userId: String): FaceToFaceGroupViewModel {
            signIn(userId)
            // Each character becomes its digit by subtracting '0', for example '4' - '0' = 4, and
            // the digits are entered one at a time.
            return FaceToFaceGroupViewModel().apply { "4821".forEach { appendDigit(it - '0') } }
        }
        // The two are not friends: being in the room is enough.
        val first = enter("user_13700000002")
        awaitMain { first.participants.isNotEmpty() }
        // With only the first user in the room, entering the chat is not yet allowed.
        assertFalse(first.canEnterChat())

        // The second user signs in while the first user's model still exists, and the room must
        // then list both people.
        val second = enter("user_13700000003")
        awaitMain { second.participants.size == 2 }
        second.createGroup()
        awaitMain { second.createdGroup != null }
        val memberIds = runBlocking { MockApiService.getGroupMembers("user_13700000003", second.createdGroup!!.id) }.map { it.userId }
        // Compared as an exact set, so the group holds these two users and no one else.
        assertEquals(setOf("user_13700000002", "user_13700000003"), memberIds.toSet())
    }
}
