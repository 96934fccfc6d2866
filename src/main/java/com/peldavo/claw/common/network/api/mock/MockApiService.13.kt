package com.peldavo.claw.common.network.api.mock

import com.peldavo.claw.common.network.api.ApiService
import com.peldavo.claw.common.network.api.ComplaintSubmitRequest
import com.peldavo.claw.common.network.api.ComplaintSubmitResult
import com.peldavo.claw.common.network.api.GuideQueryItem
import com.peldavo.claw.common.network.api.GuideQuerySubmitResult
import com.peldavo.claw.common.network.api.SystemNotificationItem
import com.peldavo.claw.pages.chat.model.FileMeta
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.chat.model.MessageSenderType
import com.peldavo.claw.pages.chat.model.MessageStatus
import com.peldavo.claw.pages.chat.model.MessageType
import com.peldavo.claw.pages.chat.model.VoiceMeta
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 模拟接口实现：用内存数据与延迟模拟后端接口。
 */
class MockApiService : ApiService {

    // 本进程内的缓存：消息按会话 id 存放，系统通知与引导任务按 userId 存放
    companion object {
        /**
         * The companion holds these maps, so every instance shares the same data for the whole
         * process.
         */
        internal val messages = mutableMapOf<String, MutableList<Message>>()
        private val systemNotificationsByUser = mutableMapOf<String, MutableList<SystemNotificationItem>>()
        private val guideTaskJobsByUser = mutableMapOf<String, MutableList<Job>>()
    }

    override suspend fun sendFileMessage(
        conversationId: String,
        userId: String,
        fileMeta: FileMeta
    ): Message {
        delay(200)
        val id = UUID.randomUUID().toString()
        val msg = Message(
            id = id,
            conversationId = conversationId,
            content = fileMeta.fileName,
            senderType = MessageSenderType.USER,
            createdAt = System.currentTimeMillis(),
            status = MessageStatus.SENT,
            messageType = MessageType.FILE,
            senderId = userId,
            fileMeta = fileMeta
        )
        messages.getOrPut(conversationId) { mutableListOf() }.add(msg)
        return msg
    }

    override suspend fun sendGroupFileMessage(
        groupId: String,
        userId: String,
        fileMeta: FileMeta
    ): Message {
        // The group id is used as the conversation key, so group and conversation messages share
        // one map.
        return sendFileMessage(groupId, userId, fileMeta)
    }

    override suspend fun sendVoiceMessage(
        conversationId: String,
        userId: String,
        voiceMeta: VoiceMeta
    ): Message {
        delay(150)
        val id = UUID.randomUUID().toString()
        val msg = Message(
            id = id,
            conversationId = conversationId,
            senderType = MessageSenderType.USER,
            createdAt = System.currentTimeMillis(),
            status = MessageStatus.SENT,
            messageType = MessageType.VOICE,
            senderId = userId,
            voiceMeta = voiceMeta
        )
        messages.getOrPut(conversationId) { mutableListOf() }.add(msg)
        return msg
    }

    override suspend fun sendGroupVoiceMessage(
        groupId: String,
        userId: String,
        voiceMeta: VoiceMeta
    ): Message {
        return sendVoiceMessage(groupId, userId, voiceMeta)
    }

    override suspend fun transcribeVoiceMessage(
        userId: String,
        voiceMeta: VoiceMeta
    ): String {
        delay(360)
        // Integer division floors the duration and anything under one second becomes 1; for
        // example 2500 ms gives 2 and 400 ms gives 1.
        val seconds = (voiceMeta.durationMs / 1000L).coerceAtLeast(1L)
        return "这是一段约 ${seconds} 秒的语音消息。"
    }

    override suspend fun synthesizeTextMessage(
        userId: String,
        text: String
    ): VoiceMeta? {
        delay(420)
        // Synthesis always yields no voice here.
        return null
    }

    override suspend fun getGuideQueries(): List<GuideQueryItem> {
        delay(100)
        return guideTaskScenes
    }

    override suspend fun submitGuideQueryTasks(
        userId: String,
        queryIds: List<String>
    ): GuideQuerySubmitResult {
        delay(260)
        ensureSeedData(userId)
        // Trims, drops blank ids and dedupes, keeping first-seen order; for example [" a", "a",
        // ""] becomes ["a"].
        val picked = queryIds.map { it.trim() }.filter { it.isNotBlank() }.distinct()
        if (picked.isEmpty()) {
            // Even an empty selection replaces this user's earlier guide tasks.
            clearGuideTaskJobs(userId)
            return GuideQuerySubmitResult(submittedCount = 0)
        }
        clearGuideTaskJobs(userId)
        val plans = randomGuideTaskOutcomes(picked)
        val jobs = mutableListOf<Job>()
        val sceneMap = guideTaskScenes.associateBy { it.id }
        picked.forEachIndexed { index, sceneId ->
            val shouldGenerate = plans[sceneId] ?: false
            if (!shouldGenerate) return@forEachIndexed
            // Ids with no matching scene are skipped silently.
            val scene = sceneMap[sceneId] ?: return@forEachIndexed
            // Each job runs on its own scope, not the caller's, so it keeps running after this
            // call returns; it is kept in guideTaskJobsByUser so the next submission can clear it.
            val job = CoroutineScope(Dispatchers.Default).launch {
                // The index is the id's position in picked, so ids that were skipped still shift
                // the later indexes.
                submitGuideQueryJob(index = index, userId = userId, scene = scene)
            }
            jobs += job
        }
        guideTaskJobsByUser[userId] = jobs
        // Counts every picked id, including ones that got no job or match no scene.
        return GuideQuerySubmitResult(submittedCount = picked.size)
    }

    override suspend fun submitComplaint(
        request: ComplaintSubmitRequest
    ): ComplaintSubmitResult {
        delay(360)
        ensureSeedData(request.userId)
        val complaintId = ("complaint_" + UUID.randomUUID().toString().replace("-", "").take(10))
        val now = System.currentTimeMillis()
        // Inserting at index 0 keeps the newest notification first.
        systemNotificationsByUser.getOrPut(request.userId) { mutableListOf() }.add(
            0,
            SystemNotificationItem(
                id = "notice_" + UUID.randomUUID().toString().replace("-", "").take(10),
                type = "report_result",
                title = "举报结果通知",
                sourceLabel = "已受理",
                previewText = "我们已收到你的举报并开始核实",
                conversationId = request.conversationId,
                conversationName = request.reason,
                status = "处理中",
                snoozeUntil = now,
                muted = true,
                createdAt = now
            )
        )
        return ComplaintSubmitResult(
            complaintId = complaintId,
            message = "举报提交成功，我们将尽快核实"
        )
    }

    override suspend fun getUserFeedbackTypes(): List<String> {
        delay(120)
        return listOf("功能建议", "问题反馈", "体验优化", "agent质量")
    }

}
