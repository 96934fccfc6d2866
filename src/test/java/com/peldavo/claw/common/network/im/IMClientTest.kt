/*
 * Runs IMClient in real mode against InMemoryIMServer, with user b logged in before each test and
 * messages injected as if a had sent them. A random suffix per test instance keeps user and group
 * ids apart from state that earlier tests left in the shared in-memory server. Incoming messages
 * are caught by starting a collector on IMClient's message receiver before the action that
 * produces them. Background notifications are provoked by reporting the app process as cached to
 * the ActivityManager shadow. They are then checked after a logout and after a push click.
 */
package com.peldavo.claw.common.network.im

import android.app.ActivityManager
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.os.Process
import com.peldavo.claw.common.app.AppConfig
import com.peldavo.claw.common.network.im.push.IMPushClickRouteStore
import com.peldavo.claw.common.network.im.push.IMPushManager
import com.peldavo.claw.common.notification.badge.AppIconBadgeManager
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.MockBackend
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import com.peldavo.claw.pages.settings.viewmodel.SettingsViewModel
import com.tencent.imsdk.v2.InMemoryIMServer
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.qcloud.tim.push.TIMPushManager
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNotificationManager
import java.util.UUID

/** IMClient in real mode against the in-memory IM stand-in; the app user is b, the peer a. */
@RunWith(RobolectricTestRunner::class)
// The expiry test runs last: its forced logout finishes asynchronously and would log the next test's user out.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class IMClientTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Eight characters of a fresh UUID; JUnit 4 creates a new instance for each test, so each test
     * gets its own a and b.
     */
    private val suffix = UUID.randomUUID().toString().take(8)
    private val a = "a$suffix"
    private val b = "b$suffix"

    @Before
    fun setUp() = runBlocking {
        // Consent is accepted and mock mode switched off before init, so IMClient initialises in
        // real mode; the login as b comes only after init.
        AuthState.acceptPrivacyAgreement()
        AppConfig.isMockMode = false
        IMClient.init(app)
        IMClient.login(b, "sig-$b")
    }

    private fun sendAsA(text: String): String {
        val message = V2TIMManager.getMessageManager().createTextMessage(text)
        // Server-side ids carry the user_ prefix while IMClient's API uses the bare id, which is
        // why a and b are prefixed here but appear bare in the assertions.
        InMemoryIMServer.sendMessage("user_$a", message, "user_$b", null)
        return message.msgID
    }

    private fun runReceiving(block: () -> Unit): Message = runBlocking {
        // UNDISPATCHED runs the collector right away up to its first suspension, so it is
        // subscribed before block sends anything; a collector started later could miss the message
        // and hang in first().
        val received = async(start = CoroutineStart.UNDISPATCHED) { IMClient.messageReceiver().observeMessages().first() }
        block()
        received.await()
    }

    /** With the app in the background, a text from a posts one notification; returns the notifications. */
    private fun notifiedInBackground(text: String): ShadowNotificationManager {
        // A single process entry with IMPORTANCE_CACHED makes the app look backgrounded to any
        // code that inspects the running processes.
        val background = ActivityManager.RunningAppProcessInfo(app.packageName, Process.myPid(), null)
            .apply { importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED }
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setProcesses(listOf(background))
        runReceiving { sendAsA(text) }
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        assertEquals(1, notifications.size())
        return notifications
    }

    @Test
    fun aTextFromAReachesBsReceiverHistoryAndConversationList() = runBlocking {
        val received = runReceiving { sendAsA("你好") }
        assertEquals(a to "你好", received.conversationId to received.content)

        assertEquals(listOf("你好"), IMClient.getHistoryMessages(a, ConversationType.LOBSTER).map { it.content })

        val row = IMClient.getConversations().single()
        // unreadCount is turned into a string so the three fields fit in one list; the 1 counts
        // the single unread text.
        assertEquals(listOf(a, "你好", "1"), listOf(row.id, row.lastMessage, row.unreadCount.toString()))
        // Marking as read needs the row's conversation type and raw IM id as well as the bare id.
        IMClient.markConversationRead(row.id, row.conversationType, row.rawConversationId)
        assertEquals(0, IMClient.getConversations().single().unreadCount)
    }

    @Test
    fun revokingMarksTheMessageRetractedForSenderAndReceiver() = runBlocking {
        // b sends this text to a; revoking it locally must flip the stored history entry to
        // retracted.
        val sent = IMClient.sendTextMessage(a, ConversationType.LOBSTER, "撤回我")!!
        assertTrue(IMClient.revokeMessage(sent.id))
        assertTrue(IMClient.getHistoryMessages(a, ConversationType.LOBSTER).single().isRetracted)

        val incoming = sendAsA("也撤回")
        // A revoke made on the server reaches b's receiver as the same message id, now flagged
        // retracted.
        val retracted = runReceiving { InMemoryIMServer.revokeMessage(incoming) }
        assertEquals(incoming to true, retracted.id to retracted.isRetracted)
    }

    @Test
    fun aGroupIsCreatedJoinedAndItsMembersListed() = runBlocking {
        val groupId = "g$suffix"
        // b creates the group and becomes its owner; after switching to a, the same call joins the
        // group, which brings the member count to two.
        assertEquals(b, IMClient.joinOrCreatePublicGroup(groupId, "龙虾群")!!.ownerUserId)
        IMClient.logout()
        IMClient.login(a, "sig-$a")
        val profile = IMClient.joinOrCreatePublicGroup(groupId, "龙虾群")!!
        assertEquals("龙虾群" to 2, profile.groupName to profile.memberCount)
        assertEquals(setOf(a, b), IMClient.getGroupMembers(groupId).map { it.userId }.toSet())
    }

    @Test
    fun logoutClearsTheBackgroundMessageNotifications() {
        AppIconBadgeManager.init(app)
        val notifications = notifiedInBackground("下线前")
        SettingsViewModel().logout {}
        // The notifications are cleared after logout returns, so the test polls until none are
        // left.
        MockBackend.await { notifications.size() == 0 }
    }

    @Test
    fun userSigExpiryLogsOutAndIsRefusedWithTheUserSigCode() = runBlocking {
        // Expiring b's UserSig on the server logs the client out at once, and a new login with the
        // same sig fails with an error message that contains 70003.
        InMemoryIMServer.expireUserSig("user_$b")
        assertFalse(IMClient.isLoggedIn())
        val error = runCatching { IMClient.login(b, "sig-$b") }.exceptionOrNull()
        assertTrue(error?.message.orEmpty().contains("70003"))
    }

    @Test
    fun aPushClickAfterABackgroundMessageGivesItsChatRoute() {
        IMPushManager.init(app)
        val notifications = notifiedInBackground("在吗")

        // The vendor ext names no chat the resolver reads, so the tap opens the chat just notified.
        TIMPushManager.getInstance().clickNotification("{}")
        // The route carries a as conversation id and title, lobster as the type, and the raw C2C
        // id built from a's server-side id.
        assertEquals("pages/chat/$a/lobster/$a?rawConversationId=C2Cuser_$a", IMPushClickRouteStore.consumePendingRoute())
        // The click also removes the notification that was posted.
        assertEquals(0, notifications.size())
    }
}
