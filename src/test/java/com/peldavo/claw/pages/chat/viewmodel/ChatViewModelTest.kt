/*
 * Exercises ChatViewModel against MockApiService with mock mode on. setUp initialises preferences,
 * localisation, AppEnv and AppConfig, saves a session for a random user, and gives the active
 * network internet capability; online(false) takes it away so that sends fail. Each test binds a
 * new view model to a mock group through bindConversation. Because mock answers arrive as delayed
 * main-looper work, tests poll with waitFor, which advances the Robolectric main-looper clock.
 * Outcomes are checked on view-model state and, where it matters, straight in MockApiService.
 */
package com.peldavo.claw.pages.chat.viewmodel

import android.app.Application
import android.media.MediaFormat
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.peldavo.claw.common.app.AppConfig
import com.peldavo.claw.common.app.AppEnv
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.network.api.mock.MockApiService
import com.peldavo.claw.common.storage.PreferenceManager
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.chat.model.FileMeta
import com.peldavo.claw.pages.chat.model.LocalMediaDraft
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.chat.model.MessageSenderType
import com.peldavo.claw.pages.chat.model.MessageStatus
import com.peldavo.claw.pages.chat.model.MessageType
import com.peldavo.claw.pages.chat.model.VoiceMeta
import com.peldavo.claw.pages.chat.model.GROUP_INVITE_CARD_PREFIX
import com.peldavo.claw.pages.chat.model.parseForwardRecordPayload
import com.peldavo.claw.pages.conversationlist.model.Conversation
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import com.peldavo.claw.pages.conversationlist.model.ConversationUiSync
import com.peldavo.claw.pages.conversationlist.model.GroupType
import com.peldavo.claw.stubs.TtsStandInServer
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * ChatViewModel and ChatApi against the mock backend; each test signs in as a fresh user, who owns
 * the mock's two seeded groups. The tests chat in groups: binding an agent (LOBSTER) chat throws in
 * ConversationUiSync's peer-id normalizer, whose prefixes are blank literals in the first commit.
 */
@RunWith(RobolectricTestRunner::class)
class ChatViewModelTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * A random suffix keeps the groups and messages of one test apart from another's, since
     * getGroups is looked up by this id.
     */
    private val userId = "user_chat${UUID.randomUUID().toString().take(6)}"

    @Before
    fun setUp() {
        PreferenceManager.init(app)
        L10n.init(app)
        AppEnv.init(app)
        AppConfig.init()
        // Set after AppConfig.init, so whatever init leaves in isMockMode is replaced.
        AppConfig.isMockMode = true
        AuthState.saveSession("token-$userId", userId)
        // Tests start online; online() replaces the active network's capabilities on every call.
        online(true)
    }

    private fun online(on: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        // Without NET_CAPABILITY_INTERNET the capabilities are empty; the failed-send test relies
        // on this to make a send fail.
        if (on) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** Runs the main looper (and its clock) until the condition holds. */
    private fun waitFor(what: String, condition: () -> Boolean) {
        // A wall-clock bound of 10 s; check fails with the waited-for condition named in the
        // message.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            // idleFor moves the main looper's clock forward 50 ms and runs the tasks that fall
            // due; the short sleep gives work on other threads time to post back.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
    }

    /**
     * Sorting by id makes first() and destructuring pick the same group on every call.
     */
    private fun groups() = runBlocking { MockApiService.getGroups(userId) }.sortedBy { it.id }

    /**
     * Each call creates a fresh ChatViewModel, so tests that bind two of them get separate state.
     */
    private fun bound(id: String, type: ConversationType = ConversationType.GROUP) =
        ChatViewModel().also { it.bindConversation(id, type, "chat") }

    private fun groupChat(): ChatViewModel = bound(groups().first().id)

    /**
     * Types and sends text, waits until a message with that text is SENT, and returns the last
     * one, so a repeated text yields the newest copy.
     */
    private fun ChatViewModel.send(text: String, atUserIds: List<String> = emptyList()): Message {
        onInputChanged(text)
        sendMessage(atUserIds)
        waitFor("'$text' sent") { state.messages.any { it.content == text && it.status == MessageStatus.SENT } }
        return state.messages.last { it.content == text }
    }

    /**
     * Reads what the mock stored for a group without going through the view model; the forward
     * test uses it to see what the targets received.
     */
    private fun mockMessages(conversationId: String) = runBlocking { MockApiService.getMessages(conversationId, ConversationType.GROUP) }

    @Test
    fun aGroupChatShowsHistoryIsMarkedReadAndGetsLiveRepliesToMentions() {
        val group = groups().first()
        val vm = bound(group.id)
        waitFor("history") { vm.state.messages.any { it.content == "欢迎来到群聊" } }
        waitFor("mention members") { vm.mentionMembers.isNotEmpty() }
        // The mention list holds exactly one member id, with no all-members entry.
        assertEquals(listOf("user_zhangwei"), vm.mentionMembers.map { it.userId })

        // Mentions one member and passes the literal at-all id alongside it.
        vm.send("大家好", listOf("user_zhangwei", "__kImSDK_MesssageAtALL__"))
        // The mock answers a mention with a CLAW message that echoes the sent text.
        waitFor("the mock's reply") { vm.state.messages.any { it.content == "张伟 收到：大家好" && it.sender == MessageSenderType.CLAW } }
        assertEquals("", vm.state.inputText)
        // The open chat is marked read up to the reply that just came in.
        val reply = vm.state.messages.last()
        assertTrue(ConversationUiSync.isMessageCoveredByLocalReadAnchor(group.id, ConversationType.GROUP, reply.timestamp))
    }

    @Test
    fun aQuotedReplyCarriesItsQuoteAndFillsTheReplyThread() {
        val vm = groupChat()
        val first = vm.send("第一条")
        // quoteMessage sets quotedMessage; the next send carries its id and clears it, as the two
        // assertions below check.
        vm.quoteMessage(first)
        val reply = vm.send("回复第一条")
        assertEquals(first.id, reply.quotedMessageId)
        assertNull(vm.quotedMessage)
        // replyThreadMap is keyed by the quoted message's id and fills asynchronously.
        waitFor("reply thread") { vm.replyThreadMap[first.id].orEmpty().any { it.content == "回复第一条" } }
    }

    @Test
    fun photoVideoFileAndVoiceSendsReplaceTheirPendingBubbles() {
        val vm = groupChat()
        // Each draft carries its own local id for its pending bubble; the later count of four user
        // messages shows each bubble was replaced on success.
        vm.sendMedia(LocalMediaDraft("local_img_1", MessageType.IMAGE, "file:///sdcard/a.jpg", "image/jpeg", "a.jpg", 10, 10, 2048))
        vm.sendMedia(LocalMediaDraft("local_vid_1", MessageType.VIDEO, "file:///sdcard/b.mp4", "video/mp4", "b.mp4", sizeBytes = 4096, durationSec = 3))
        vm.sendFile(FileMeta("报告.pdf", 1024, "https://files.example/报告.pdf", "application/pdf"))
        vm.sendVoice(VoiceMeta(durationMs = 2_000, url = "https://files.example/v.m4a", localUri = "file:///sdcard/v.m4a"))
        waitFor("four sent messages") {
            vm.state.messages.count { it.sender == MessageSenderType.USER && it.status == MessageStatus.SENT } == 4
        }
        val sent = vm.state.messages.filter { it.sender == MessageSenderType.USER }
        assertEquals(setOf(MessageType.IMAGE, MessageType.VIDEO, MessageType.FILE, MessageType.VOICE), sent.map { it.type }.toSet())
        // No pending bubble is left next to its sent copy.
        assertEquals(4, sent.size)
        assertEquals("报告.pdf", sent.single { it.type == MessageType.FILE }.fileMeta?.fileName)
    }

    @Test
    fun aFailedSendIsRetriedAndASentTextIsRecalledReEditedAndDeletedLocally() {
        val vm = groupChat()
        // historyLoadCompletedAt becomes positive once history has loaded; the test goes offline
        // only after that.
        waitFor("history") { vm.historyLoadCompletedAt > 0L }
        online(false)
        vm.onInputChanged("离线消息")
        vm.sendMessage()
        waitFor("failed send") { vm.state.messages.any { it.status == MessageStatus.FAILED } }
        val failed = vm.state.messages.single { it.status == MessageStatus.FAILED }
        // canRetry holds for a message in FAILED status.
        assertTrue(vm.canRetry(failed))
        online(true)
        // Back online, retrying by id sends the same text; afterwards no FAILED message remains.
        vm.retryMessage(failed.id)
        waitFor("retried send") { vm.state.messages.any { it.content == "离线消息" && it.status == MessageStatus.SENT } }
        assertTrue(vm.state.messages.none { it.status == MessageStatus.FAILED })

        val sent = vm.state.messages.first { it.content == "离线消息" }
        // A recall marks the message retracted and offers its text as reEditText;
        // consumeReEditText moves the text into the input and clears reEditText.
        vm.retractMessage(sent.id)
        waitFor("recall") { vm.state.messages.first { it.id == sent.id }.isRetracted }
        assertEquals("离线消息", vm.reEditText)
        vm.consumeReEditText()
        assertEquals("离线消息", vm.state.inputText)
        assertNull(vm.reEditText)

        // The message is removed only from local state; the reload below checks that a fresh
        // history load does not bring it back.
        vm.deleteLocalMessage(sent.id)
        assertTrue(vm.state.messages.none { it.id == sent.id })
        val loadedAt = vm.historyLoadCompletedAt
        // A short pause so the next load's completion time can differ from loadedAt, which the
        // wait compares against.
        Thread.sleep(2)
        vm.reloadConversationHistory()
        waitFor("history reloaded") { vm.historyLoadCompletedAt > loadedAt }
        assertTrue(vm.state.messages.none { it.id == sent.id })
    }

    @Test
    fun messagesAreForwardedOneByOneToSeveralTargetsOrMergedAsARecord() {
        // The two seeded groups, sorted by id: the first is the source chat and the second a
        // forward target.
        val (source, groupA) = groups()
        val groupB = runBlocking { MockApiService.createGroup(userId, "第三群", listOf("user_wanglei"), GroupType.PRIVATE) }
        val vm = bound(source.id)
        val first = vm.send("转发一")
        val second = vm.send("转发二")
        // Targets are built with only id, name and GROUP type; the other fields are blank or zero.
        val targetA = Conversation(groupA.id, groupA.name, "", "", 0L, 0, ConversationType.GROUP)
        val targetB = Conversation(groupB.id, groupB.name, "", "", 0L, 0, ConversationType.GROUP)

        vm.forwardMessage(first, targetA)
        // The first positive forwardCompletedAt marks this forward done; later waits compare
        // against the previous value.
        waitFor("one forwarded") { vm.forwardCompletedAt > 0L }
        assertEquals(1, vm.forwardCompletedCount)
        assertTrue(mockMessages(groupA.id).any { it.content == "转发一" })

        val before = vm.forwardCompletedAt
        // The messages are passed as second, first, yet groupB receives first then second, so the
        // order sent does not follow the order passed; two messages to two targets give
        // forwardCompletedCount 2.
        vm.forwardMessagesToTargets(listOf(second, first), listOf(targetA, targetB), merged = false)
        waitFor("several forwarded") { vm.forwardCompletedAt > before }
        assertEquals(2, vm.forwardCompletedCount)
        assertEquals(listOf("转发一", "转发二"), mockMessages(groupB.id).map { it.content }.filter { it.startsWith("转发") })

        val beforeMerged = vm.forwardCompletedAt
        // merged = true sends one record message whose payload parseForwardRecordPayload reads;
        // its items keep the messages' order.
        vm.forwardMessages(listOf(first, second), targetB, merged = true)
        waitFor("merged forwarded") { vm.forwardCompletedAt > beforeMerged }
        // single() holds because the earlier one-by-one forwards were plain text and only this
        // call produced a record.
        val record = mockMessages(groupB.id).mapNotNull { parseForwardRecordPayload(it.content) }.single()
        assertEquals(listOf("转发一", "转发二"), record.items.map { it.summary })
    }

    @Test
    fun aTeamCardIsAnsweredOnlyOnce() {
        val vm = groupChat()
        // The card's answer goes out as a text message, and the card id is recorded in
        // submittedTeamCardMessageIds.
        vm.submitTeamCardResult("card_1", "方案 A")
        waitFor("card answer sent") { vm.state.messages.any { it.content == "方案 A" && it.status == MessageStatus.SENT } }
        vm.submitTeamCardResult("card_1", "方案 B")
        // Idling a second lets a second send surface if one had been made; the id set stays the
        // same and the second answer never appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(setOf("card_1"), vm.submittedTeamCardMessageIds)
        assertTrue(vm.state.messages.none { it.content == "方案 B" })
    }

    @Test
    fun aGroupOwnerManagesMembersNameAvatarAnnouncementAndAdmins() {
        val group = groups().first()
        val vm = bound(group.id)
        // The seeded group starts with two members, and group info must be loaded before it can be
        // edited.
        waitFor("group meta") { vm.groupInfo != null && vm.groupMembers.size == 2 }

        vm.addGroupMembers(listOf("user_wanglei"))
        waitFor("member added") { vm.groupMembers.any { it.userId == "user_wanglei" } }
        // The name is given with surrounding spaces and expected trimmed, both in the title and in
        // the stored group.
        vm.updateGroupName("  新群名 ")
        waitFor("renamed") { vm.state.title == "新群名" }
        vm.updateGroupAvatar("https://img.example/g.png")
        waitFor("avatar") { vm.groupInfo?.avatarUrl == "https://img.example/g.png" }
        vm.updateGroupAnnouncement("明天开会")
        waitFor("announcement") { vm.groupInfo?.description == "明天开会" }
        vm.setGroupAdmin("user_wanglei", true)
        waitFor("admin set") { vm.groupMembers.any { it.userId == "user_wanglei" && it.role == "admin" } }
        vm.removeGroupMember("user_wanglei")
        waitFor("member removed") { vm.groupMembers.none { it.userId == "user_wanglei" } }

        // Read straight from the mock to confirm the edits reached it, not only view-model state.
        val stored = runBlocking { MockApiService.getGroupInfo(userId, group.id) }
        assertEquals("新群名", stored.name)
        assertEquals("明天开会", stored.description)
        assertEquals("https://img.example/g.png", stored.avatarUrl)
    }

    @Test
    fun leavingOrDismissingAGroupClosesIt() {
        val (first, second) = groups()
        val leaving = bound(first.id)
        waitFor("group meta") { leaving.groupInfo != null }
        leaving.leaveGroup()
        waitFor("left") { leaving.groupClosedAt > 0L }
        // Leaving clears the local member list, and the mock group no longer lists the user.
        assertTrue(leaving.groupMembers.isEmpty())
        assertTrue(MockApiService.groupsById.getValue(first.id).members.none { it.userId == userId })

        val dismissing = bound(second.id)
        waitFor("group meta") { dismissing.groupInfo != null }
        // Let every load the binding started finish: the mock seeds its demo groups again on reads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        dismissing.dismissGroup()
        waitFor("dismissed") { dismissing.groupClosedAt > 0L }
        // A dismissed group is removed from the mock's map altogether.
        assertNull(MockApiService.groupsById[second.id])
    }

    @Test
    fun voiceIsTranscribedFromItsSourceAndTextIsReadAloud() {
        val vm = groupChat()
        // With a local file the mock returns a transcript; a 2 500 ms voice comes out as 2 seconds
        // in the text.
        assertEquals("这是一段约 2 秒的语音消息。", runBlocking { vm.transcribeVoiceText(VoiceMeta(durationMs = 2_500, localUri = "file:///sdcard/v.m4a")) })
        // No local file, no remote URL and no IM message id: nothing is asked for.
        assertEquals("", runBlocking { vm.transcribeVoiceText(VoiceMeta(durationMs = 2_500, url = "v.m4a")) })

        // Read aloud goes to the speech-synthesis server (its stand-in) in real mode.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_OPUS, ShadowMediaCodec.CodecConfig(4096, 4096) { input, output -> output.put(input) })
        // The port is the text after the last colon of ttsBaseUrl, so the server listens where
        // real mode sends requests; a base URL ending in ":8080" gives 8080.
        val server = TtsStandInServer(AppConfig.ttsBaseUrl.substringAfterLast(':').toInt()).also { it.start() }
        try {
            AppConfig.isMockMode = false
            // Mock mode is off only inside the try; the finally block turns it back on, stops the
            // server and clears codecs, so later tests are not affected.
            val voice = runBlocking { vm.synthesizeTextToVoice("你好") }
            assertEquals(200L, voice?.durationMs)
            // Blank text gives null instead of a voice.
            assertNull(runBlocking { vm.synthesizeTextToVoice("  ") })
        } finally {
            AppConfig.isMockMode = true
            server.stop()
            ShadowMediaCodec.clearCodecs()
        }
    }

    /** A received invite card whose JSON sets its names to null still reads as a card, named by the fallback. */
    @Test
    fun anInviteCardWithNullNamesIsSummarisedAsACard() {
        // The names are explicit JSON nulls, not missing keys.
        val card = GROUP_INVITE_CARD_PREFIX + """{"groupId":"group_1","inviterId":"user_1","groupName":null,"inviterName":null}"""
        val message = Message("m1", "group_1", card, MessageSenderType.USER, 0L, MessageStatus.SENT)
        assertEquals("[群邀请] 群聊", message.summaryText)
    }
}
