package com.peldavo.claw.pages.chat.viewmodel

import androidx.lifecycle.viewModelScope
import com.peldavo.claw.R
import com.peldavo.claw.common.base.BaseViewModel
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.adoptclaw.model.ClawProfile
import com.peldavo.claw.pages.chat.api.ChatApi
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import com.peldavo.claw.pages.discover.model.PublicAgentAvatarSync
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class ChatViewModel(
    private val api: ChatApi,
    private val publicAgentReadyPollIntervalMs: Long,
) : BaseViewModel() {
    private enum class PeerTeamAgentState {
        UNKNOWN,
        TEAM_AGENT,
        NOT_TEAM_AGENT,
    }

    private var publicAgentLaunchId: Int = 0
    private var publicAgentLaunchAvatar: String = ""
    private var peerTeamAgentState: PeerTeamAgentState = PeerTeamAgentState.UNKNOWN
    private var publicAgentReadyCheckCompleted = false
    private var publicAgentReadyPollJob: Job? = null
    private var pendingDiscoverAutoSendPrompt: String = ""

    /** 资料中的公开 Agent id，缺失或无效时回落 ownerPublicAgentId。 */
    private fun resolveProfilePublicAgentId(profile: ClawProfile): Int =
        (profile.publicAgentId ?: 0).takeIf { it > 0 }
            ?: profile.ownerPublicAgentId.trim().toIntOrNull()?.takeIf { it > 0 }
            ?: 0

    fun resolvePublicAgentPeerAvatar(): String {
        val synced = PublicAgentAvatarSync.avatarFor(publicAgentLaunchId)
        return synced.ifBlank { publicAgentLaunchAvatar }
    }

    private fun resolvePublicAgentAvatar(profile: ClawProfile): String {
        val profilePid = resolveProfilePublicAgentId(profile)
        val synced = PublicAgentAvatarSync.avatarFor(profilePid)
        // Avatar order is synced cache, then the profile's avatarUrl, then the launch avatar.
        return synced.ifBlank { profile.avatarUrl.trim() }.ifBlank { publicAgentLaunchAvatar }
    }

    /** 把公开 Agent 当前资料中的可修复字段立即写入页面和临时身份缓存。 */
    private fun applyPublicAgentReadyState(profile: ClawProfile) {
        val profilePid = resolveProfilePublicAgentId(profile)
        val profileAvatar = resolvePublicAgentAvatar(profile)
        // Id and avatar are cached only for a positive id, so a 0 never becomes the launch id.
        if (profilePid > 0) {
            publicAgentLaunchId = profilePid
            profileAvatar.takeIf { it.isNotBlank() }?.let { avatar ->
                PublicAgentAvatarSync.remember(profilePid, avatar)
                publicAgentLaunchAvatar = avatar
            }
        }
        // Friend verification is cleared here only when some avatar was found.
        if (profileAvatar.isNotBlank()) {
            state = state.copy(peerAvatar = profileAvatar, requiresFriendVerification = false)
        }

        applyPublicAgentReadyState(
            conversationId = profile.id,
            status = profile.status,
            pipelineId = profile.pipelineId,
        )
    }

    /**
     * 状态就绪即放行；状态与 pipelineId 都缺失时同样放行。
     * failed/deleted/inactive = 明确不可用。
     * 其它状态标记为准备中，并按 pipelineId 轮询 pipeline 状态。
     */
    private fun applyPublicAgentReadyState(
        conversationId: String,
        status: String,
        pipelineId: String,
    ) {
        // Marked complete before branching, so a not-ready result also counts as a finished check.
        publicAgentReadyCheckCompleted = true
        val normalized = normalizeLobsterStatus(status)
        when {
            isLobsterStatusReady(normalized) -> setPublicAgentReady()
            // A profile with neither status nor pipelineId has nothing to wait on, so it is let
            // through as ready.
            normalized.isNullOrBlank() && pipelineId.trim().isBlank() -> setPublicAgentReady()
            normalized == "failed" || normalized == "deleted" || normalized == "inactive" -> {
                stopPublicAgentReadyPolling()
                publicAgentNotReady = true
                setPublicAgentNotReadyHint(
                    L10n.text(R.string.pages_chat_public_agent_unavailable_hint),
                )
                setQuotedMessage(null)
            }
            else -> {
                publicAgentNotReady = true
                setPublicAgentNotReadyHint(
                    L10n.text(R.string.pages_chat_public_agent_preparing_hint),
                )
                setQuotedMessage(null)
                startPublicAgentReadyPolling(
                    conversationId = conversationId,
                    pipelineId = pipelineId,
                )
            }
        }
    }

    /** 按固定间隔轮询当前公开 Agent 会话的资料与 pipeline 状态，直到就绪、明确不可用或离开该会话。 */
    private fun startPublicAgentReadyPolling(
        conversationId: String,
        pipelineId: String,
    ) {
        val expectedConversationId = conversationId.trim()
        if (expectedConversationId.isBlank()) return
        // Only one poll job runs at a time; a call while it is active is ignored, so that job
        // keeps the pipelineId it was started with.
        if (publicAgentReadyPollJob?.isActive == true) return

        publicAgentReadyPollJob = viewModelScope.launch {
            while (isActive) {
                delay(publicAgentReadyPollIntervalMs)
                // Checked after each delay, so the loop ends silently once the page has moved to
                // another conversation or to a non-LOBSTER type.
                if (
                    state.conversationId != expectedConversationId ||
                    state.conversationType != ConversationType.LOBSTER
                ) {
                    return@launch
                }
                var currentPipelineId = pipelineId.trim()

                // A failed profile fetch yields null and the loop goes on to the pipeline check
                // instead of stopping.
                val remoteProfile = runCatching {
                    resolveCurrentPublicAgentProfile(expectedConversationId)
                }.getOrNull()

                remoteProfile?.let { profile ->
                    // 公开 Agent 聊天没有 peerId；保留“必须身份校验”门禁会把“添加好友”入口永久困住。
                    state = state.copy(requiresFriendVerification = false)
                    setRequiresFriendVerification(false)
                    // The profile's pipelineId wins; a blank one keeps the id from the previous
                    // round.
                    currentPipelineId = profile.pipelineId.trim().ifBlank { currentPipelineId }
                    // This may reach setPublicAgentReady or the terminal branch, both of which
                    // cancel this same job; the checks below end it without waiting for the next
                    // suspension point.
                    applyPublicAgentReadyState(profile)
                    if (!publicAgentNotReady || isTerminalLobsterUnavailableStatus(profile.status)) {
                        return@launch
                    }
                }

                val activePipelineId = currentPipelineId.trim()
                // Without a pipelineId only the profile is re-polled on later rounds.
                if (activePipelineId.isBlank()) continue

                val pipelineRemoteStatus = runCatching {
                    api.getPipelineStatus(activePipelineId)
                }.getOrNull()
                pipelineRemoteStatus?.let { remote ->
                    val pipelineStatus = normalizeLobsterStatus(remote.status)
                    when {
                        isLobsterStatusReady(pipelineStatus) -> setPublicAgentReady()
                        pipelineStatus == "failed" ||
                            pipelineStatus == "deleted" ||
                            pipelineStatus == "inactive" -> {
                            publicAgentNotReady = true
                            setPublicAgentNotReadyHint(
                                L10n.text(R.string.pages_chat_public_agent_unavailable_hint),
                            )
                            setQuotedMessage(null)
                        }
                    }
                    // Ready or a terminal status ends polling; any other pipeline status leaves
                    // the state unchanged and polls again.
                    if (!publicAgentNotReady || pipelineStatus == "failed" || pipelineStatus == "deleted" || pipelineStatus == "inactive") {
                        return@launch
                    }
                }
            }
        }
    }

    private fun stopPublicAgentReadyPolling() {
        publicAgentReadyPollJob?.cancel()
        publicAgentReadyPollJob = null
    }

    private fun setPublicAgentReady() {
        stopPublicAgentReadyPolling()
        publicAgentReadyCheckCompleted = true
        publicAgentNotReady = false
        setPublicAgentNotReadyHint("")
        // A queued discover prompt is sent only after the agent is ready and the conversation is
        // still LOBSTER.
        if (!pendingDiscoverAutoSendPrompt.isNullOrBlank() && state.conversationType == ConversationType.LOBSTER) {
            scheduleDiscoverAutoSendPrompt(state.conversationId, state.conversationType)
        }
    }

    /** 异步探测龙虾会话的对端是否为团队 Agent；无登录会话或非龙虾会话直接视为非团队 Agent。 */
    private fun resolveTeamAgentPeerAsync(
        conversationId: String,
        conversationType: ConversationType,
        rawConversationId: String,
    ) {
        // Without a session the peer is resolved at once and no detection call is made.
        if (!AuthState.hasSession() || conversationType != ConversationType.LOBSTER) {
            peerTeamAgentState = PeerTeamAgentState.NOT_TEAM_AGENT
            setPeerAiIdentityResolved(true)
            return
        }
        // Results and failures apply only while the same conversation is shown; a late answer for
        // another one is dropped.
        launch(silentThrowable = false, {
            detectNonPersonalAgentPeer(AuthState.userId(), conversationId, rawConversationId)
        }, { isTeamAgent ->
            if (
                state.conversationId == conversationId &&
                state.conversationType == conversationType
            ) {
                peerTeamAgentState = if (isTeamAgent) {
                    PeerTeamAgentState.TEAM_AGENT
                } else {
                    PeerTeamAgentState.NOT_TEAM_AGENT
                }
                setPeerAiIdentityResolved(true)
                if (isTeamAgent && state.peerIsPersonalUser) {
                    // 确认为团队 Agent 时不再按普通用户的好友校验处理。
                    state = state.copy(requiresFriendVerification = false)
                }
                refreshFriendVerificationState(conversationId, friendDirectory)
            }
        },
        {
            if (
                state.conversationId == conversationId &&
                state.conversationType == conversationType
            ) {
                // 探测失败且尚无结论时按非团队 Agent 处理。
                if (peerTeamAgentState == PeerTeamAgentState.UNKNOWN) {
                    peerTeamAgentState = PeerTeamAgentState.NOT_TEAM_AGENT
                }
                setPeerAiIdentityResolved(true)
                refreshFriendVerificationState(conversationId, friendDirectory)
            }
        })
    }

    private companion object
}
