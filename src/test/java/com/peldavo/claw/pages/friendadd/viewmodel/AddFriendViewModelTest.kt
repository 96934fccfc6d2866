/*
 * Signs one user in on the started mock backend and, through a single AddFriendViewModel, searches
 * by user code and then by phone, sending a request to each hit. The mock's friend list for the
 * signer then holds both users. The helper demands CAN_ADD before sending and waits for
 * REQUEST_SENT after.
 */
package com.peldavo.claw.pages.friendadd.viewmodel

import com.peldavo.claw.common.network.api.mock.MockApiService
import com.peldavo.claw.pages.awaitMain
import com.peldavo.claw.pages.signIn
import com.peldavo.claw.pages.startMockBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Find a person by user code or by phone and send a friend request (mock backend). */
@RunWith(RobolectricTestRunner::class)
class AddFriendViewModelTest {
    @Before
    fun setUp() = startMockBackend()

    private fun searchAndSend(vm: AddFriendViewModel, keyword: String): AddFriendResult {
        vm.updateKeyword(keyword)
        vm.search()
        awaitMain { vm.searchResult != null }
        val found = vm.searchResult!!
        assertEquals(AddFriendRelationState.CAN_ADD, found.relationState)
        vm.sendFriendRequest()
        awaitMain { vm.searchResult?.relationState == AddFriendRelationState.REQUEST_SENT }
        return found
    }

    @Test
    fun searchByUserCodeAndByPhoneSendsTheRequest() {
        // Only the code-searched user gets this call. The phone-searched 13800000003 is found
        // without one.
        runBlocking { MockApiService.getTodos("user_13800000002", null, null) } // the other user exists in the mock
        signIn("user_13800000001")
        val vm = AddFriendViewModel()

        val byCode = searchAndSend(vm, "user_13800000002")
        assertEquals(AddFriendSearchMode.USER_ID, byCode.mode)
        val byPhone = searchAndSend(vm, "13800000003")
        assertEquals(AddFriendSearchMode.PHONE, byPhone.mode)

        // The signer's friend list already contains both users right after the requests are sent.
        val friendIds = runBlocking { MockApiService.getFriends("user_13800000001") }.map { it.userId }
        assertTrue(friendIds.toString(), friendIds.containsAll(listOf("user_13800000002", "user_13800000003")))

        // Searching yourself never offers a request.
        vm.updateKeyword("user_13800000001")
        vm.search()
        awaitMain { vm.searchResult != null }
        assertEquals(AddFriendRelationState.SELF, vm.searchResult!!.relationState)
    }
}
