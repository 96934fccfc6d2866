/*
 * Wraps compliance-related server requests (complaints, system notifications, account
 * cancellation, and group and message lists) as suspend functions that run ApiProvider.apiService
 * calls inside the inherited call block. Most methods pass their arguments straight through.
 * submitComplaint first packs its arguments into a ComplaintSubmitRequest.
 * unpublishAllSharedAgents is the only multi-step method: it fetches the user's lobsters and sends
 * an update for each one that shouldUnpublishBeforeDeactivate accepts. No state is kept between
 * calls.
 */
package com.peldavo.claw.pages.compliance.api

import com.peldavo.claw.common.base.BaseApi
import com.peldavo.claw.common.network.api.ApiProvider
import com.peldavo.claw.common.network.api.ComplaintChatDataItem
import com.peldavo.claw.common.network.api.ComplaintSubmitRequest
import com.peldavo.claw.common.network.api.ComplaintSubmitResult
import com.peldavo.claw.common.network.api.SystemNotificationItem
import com.peldavo.claw.common.network.api.UpdateShareAgentRequest
import com.peldavo.claw.pages.adoptclaw.model.ClawProfile
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import com.peldavo.claw.pages.conversationlist.model.GroupInfo

/**
 * 合规模块API
 * 投诉提交、系统通知、账号注销等
 */
class ComplianceApi : BaseApi() {

    /**
     * Image URIs and chat data travel as given, in the same request as the reason and description.
     */
    suspend fun submitComplaint(
        userId: String,
        conversationId: String,
        conversationType: ConversationType,
        reason: String,
        description: String,
        imageUris: List<String>,
        chatData: List<ComplaintChatDataItem>
    ): ComplaintSubmitResult = call {
        ApiProvider.apiService.submitComplaint(
            ComplaintSubmitRequest(
                userId = userId,
                conversationId = conversationId,
                conversationType = conversationType,
                reason = reason,
                description = description,
                imageUris = imageUris,
                chatData = chatData
            )
        )
    }

    suspend fun getSystemNotifications(userId: String): List<SystemNotificationItem> = call {
        ApiProvider.apiService.getSystemNotifications(userId)
    }

    suspend fun markSystemNotificationsRead(userId: String): Unit = call {
        ApiProvider.apiService.markSystemNotificationsRead(userId)
    }

    /**
     * The nullable result from the service is returned unchanged.
     */
    suspend fun getSystemNotificationDetail(
        userId: String,
        notificationId: String
    ): SystemNotificationItem? = call {
        ApiProvider.apiService.getSystemNotificationDetail(userId, notificationId)
    }

    suspend fun sendCancelAccountCode(userId: String, phone: String): Int = call {
        ApiProvider.apiService.sendCancelAccountCode(userId, phone)
    }

    /**
     * The Boolean comes directly from the service, and this layer adds no check of its own.
     */
    suspend fun verifyCancelAccountCode(
        userId: String,
        phone: String,
        code: String
    ): Boolean = call {
        ApiProvider.apiService.verifyCancelAccountCode(userId, phone, code)
    }

    /**
     * Updates are sent one at a time, in the order getLobsters returns them. If one update throws,
     * the agents after it are not reached, but the updates already sent have gone out.
     */
    suspend fun unpublishAllSharedAgents(userId: String): Unit = call {
        val lobsters = ApiProvider.apiService.getLobsters(userId)
        lobsters
            .asSequence()
            .filter(::shouldUnpublishBeforeDeactivate)
            .forEach { agent ->
                ApiProvider.apiService.updateShareAgent(
                    UpdateShareAgentRequest(
                        agent.id,
                        agent.name.trim(),
                        agent.description.trim(),
                        agent.avatarUrl.trim(),
                        emptyList(),
                        "unpublished"
                    )
                )
            }
    }

    suspend fun cancelAccount(userId: String, confirmText: String): Unit = call {
        ApiProvider.apiService.cancelAccount(userId, confirmText)
    }

    suspend fun getGroups(userId: String): List<GroupInfo> = call {
        ApiProvider.apiService.getGroups(userId)
    }

    suspend fun getMessages(
        conversationId: String,
        conversationType: ConversationType
    ): List<Message> = call {
        ApiProvider.apiService.getMessages(conversationId, conversationType)
    }

    /**
     * An agent qualifies only if its ownerPublicAgentId is not blank, its lobsterType is "agent",
     * its status is "active" or "completed", and isShared is true. Case and surrounding spaces are
     * ignored for type and status. For example, type "AGENT" with status " Completed " and
     * isShared true passes, while status "draft" fails.
     */
    private fun shouldUnpublishBeforeDeactivate(agent: ClawProfile): Boolean {
        if (agent.ownerPublicAgentId.trim().isBlank()) return false
        if (agent.lobsterType.trim().lowercase() != "agent") return false
        val normalizedStatus = agent.status.trim().lowercase()
        if (normalizedStatus !in setOf("active", "completed")) return false
        return agent.isShared
    }
}
