/*
 * Runs the compliance view models (feedback, account deletion, chat report and system
 * notifications) against MockBackend, which is restarted before each test and signed into with a
 * different phone number per test. Each action is followed by settle(), which lets the backend's
 * pending work finish before any state is read. The steps within a test depend on their order: the
 * SMS check passes before deletion is confirmed, and the report is submitted before the
 * notifications that carry its result are loaded.
 */
package com.peldavo.claw.pages.compliance

import com.peldavo.claw.common.network.api.ApiProvider
import com.peldavo.claw.pages.MockBackend
import com.peldavo.claw.pages.MockBackend.settle
import org.junit.Before
import com.peldavo.claw.pages.compliance.viewmodel.AccountCancelConfirmViewModel
import com.peldavo.claw.pages.compliance.viewmodel.AccountCancelVerifyViewModel
import com.peldavo.claw.pages.compliance.viewmodel.ReportEvidenceViewModel
import com.peldavo.claw.pages.compliance.viewmodel.SystemNotificationsViewModel
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import com.peldavo.claw.pages.profile.api.ProfileApi
import com.peldavo.claw.pages.settings.viewmodel.UserFeedbackViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Feedback, account deletion, chat report and system notifications against the mock backend. */
@RunWith(RobolectricTestRunner::class)
class CompliancePagesTest {
    /**
     * Runs before each test, so every test signs in on a freshly started backend.
     */
    @Before fun start() = MockBackend.start()

    @Test
    fun feedbackNeedsATypeAndIsThenSubmitted() {
        MockBackend.signIn("13800000051")
        val model = UserFeedbackViewModel()
        model.loadFeedbackTypes()
        // Without settle the assertion would read feedbackTypes before the loaded types arrive.
        settle()
        assertTrue("问题反馈" in model.feedbackTypes)
        // A blank type is turned away before any request starts, so submitting is still false and
        // no settle is needed.
        model.submit(" ", "闪退", emptyList())
        assertFalse(model.submitting)
        // The content keeps its surrounding spaces; only the success flag and a non-blank message
        // are checked.
        model.submit("问题反馈", "  打开设置页闪退  ", emptyList())
        settle()
        assertTrue(model.submitSuccess)
        assertTrue(model.submitMessage.isNotBlank())
    }

    @Test
    fun accountIsDeletedAfterTheSmsCheck() {
        // signIn returns the user id, which is kept to look up the profile once the account is
        // gone.
        val userId = MockBackend.signIn("13800000053")
        val verify = AccountCancelVerifyViewModel()
        verify.loadPhone()
        settle()
        // The mask keeps the first three and last four digits: 13800000053 becomes 138****0053.
        assertEquals("138****0053", verify.maskedPhone)
        var sent = false
        // sendCode reports its outcome through the callback, which is captured in sent.
        verify.sendCode { sent = it }
        settle()
        assertTrue(sent)
        // 111111 is rejected, so verifyPassed stays false; 123456 below is the code the mock
        // backend accepts.
        verify.updateCode("111111")
        verify.verifyCode()
        settle()
        assertFalse(verify.verifyPassed)
        verify.updateCode("123456")
        verify.verifyCode()
        settle()
        assertTrue(verify.verifyPassed)

        // The confirm model is created only after verification passed, the order the deletion flow
        // takes.
        val confirm = AccountCancelConfirmViewModel()
        confirm.cancelAccount()
        settle()
        assertTrue(confirm.cancelled)
        // The deleted user's profile lookup must throw; runCatching turns that into isFailure.
        assertTrue(runCatching { runBlocking { ProfileApi().getProfile(userId) } }.isFailure)
    }

    @Test
    fun chatIsReportedWithChosenEvidence_andTheResultArrivesAsANotification() {
        val userId = MockBackend.signIn("13800000054")
        val conversationId = "lobster_report_54"
        // A message is sent into the conversation through the API first, so that the evidence
        // loader has a candidate to offer.
        runBlocking { ApiProvider.apiService.sendMessage(conversationId, userId, "这条消息涉嫌诈骗") }
        val report = ReportEvidenceViewModel()
        report.loadChatEvidence(conversationId, ConversationType.LOBSTER)
        settle()
        val evidence = report.chatEvidenceCandidates
        assertTrue(evidence.isNotEmpty())
        // Nothing is sent until a chat message is chosen.
        report.submit(conversationId, ConversationType.LOBSTER, "诈骗", "", emptyList())
        // The call returned without starting a request because no evidence was chosen.
        assertFalse(report.submitting)
        report.toggleChatEvidence(evidence.first().id)
        // Two reasons are joined with "、", but the notification checked below carries only "诈骗" as
        // its reason.
        report.submit(conversationId, ConversationType.LOBSTER, "诈骗、辱骂攻击", "多次索要转账", emptyList())
        settle()
        assertTrue(report.submitSuccess)

        val notices = SystemNotificationsViewModel()
        // With markRead = true, the items are marked read as part of the load.
        notices.loadNotifications(markRead = true)
        settle()
        assertTrue(notices.notifications.any { it.reason == "诈骗" })
        // Marking read on open shows every item as read, newest first.
        assertTrue(notices.notifications.none { it.unread })
        assertEquals(notices.notifications.sortedByDescending { it.createdAt }, notices.notifications)
        var detail: String? = null
        // The detail arrives through a callback; a null detail leaves detail null and fails the
        // comparison.
        notices.loadNotificationDetail(notices.notifications.first().id) { detail = it?.title }
        settle()
        assertEquals(notices.notifications.first().title, detail)
    }
}
