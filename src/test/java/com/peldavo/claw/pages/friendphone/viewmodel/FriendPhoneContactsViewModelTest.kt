/*
 * Installs a fake contacts provider under the ContactsContract authority, then has
 * FriendPhoneContactsViewModel load the phone book for a signed-in mock user. Of the two rows,
 * only the number of a registered mock user comes back, so contacts holds one match. Inviting it
 * moves its relation to REQUEST_SENT and adds that user to the signer's friend list.
 */
package com.peldavo.claw.pages.friendphone.viewmodel

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract.AUTHORITY
import android.provider.ContactsContract.CommonDataKinds.Phone
import com.peldavo.claw.common.network.api.mock.MockApiService
import com.peldavo.claw.pages.awaitMain
import com.peldavo.claw.pages.friendadd.viewmodel.AddFriendRelationState
import com.peldavo.claw.pages.signIn
import com.peldavo.claw.pages.startMockBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Phone-book numbers are matched to registered users, and a match can be invited. */
@RunWith(RobolectricTestRunner::class)
class FriendPhoneContactsViewModelTest {
    /** The phone book: one registered number (written with spaces) and one that is not. */
    class PhoneBook : ContentProvider() {
        override fun onCreate() = true
        /**
         * Every query returns the same two rows, whatever the uri, projection or selection, with
         * only the name and number columns.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor =
            MatrixCursor(arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER)).apply {
                // This spaced number is matched to user_13800000007 in the test, so the match
                // survives the spaces.
                addRow(arrayOf("老陈", "138 0000 0007"))
                addRow(arrayOf("路人", "13999999999"))
            }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Before
    fun setUp() {
        startMockBackend()
        // Binds PhoneBook to the contacts authority, so the view model's contact queries land in
        // query above.
        Robolectric.setupContentProvider(PhoneBook::class.java, AUTHORITY)
    }

    @Test
    fun registeredNumbersAreMatchedAndInvited() {
        runBlocking { MockApiService.getTodos("user_13800000007", null, null) } // registered in the mock
        signIn("user_13800000006")
        val vm = FriendPhoneContactsViewModel()
        vm.loadContacts(RuntimeEnvironment.getApplication())
        awaitMain { vm.contacts.isNotEmpty() }
        // single() also asserts that the unregistered 13999999999 row was dropped.
        val match = vm.contacts.single()
        assertEquals("user_13800000007", match.userId)
        assertEquals(AddFriendRelationState.CAN_ADD, match.relationState)

        vm.sendInvite(match.userId)
        awaitMain { vm.contacts.single().relationState == AddFriendRelationState.REQUEST_SENT }
        assertTrue(runBlocking { MockApiService.getFriends("user_13800000006") }.any { it.userId == "user_13800000007" })
    }
}
