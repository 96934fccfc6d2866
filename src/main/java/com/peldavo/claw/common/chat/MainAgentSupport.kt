/*
 * Keeps the signed-in user's main agent in step between the server, the stored login state and
 * local preferences, and builds the local chat messages for its conversation. Creation status and
 * the welcome and ready-notice flags are stored in PreferenceManager under AuthState.userId().
 * With no signed-in user, reads return creating or false and writes are skipped.
 * ensureMainAgentCreated and syncMainAgentNickname call the API service, then pass the result
 * through syncLocalMainAgentProfile, which saves the id and name into AuthState, stores the
 * normalized status and publishes a friend entry with alias ids. The message builders all go
 * through buildSystemMessage, except buildUserLocalMessage.
 */
package com.peldavo.claw.common.chat

import android.net.Uri
import com.peldavo.claw.common.network.api.ApiProvider
import com.peldavo.claw.common.storage.PreferenceManager
import com.peldavo.claw.common.ui.DefaultAvatarCatalog
import com.peldavo.claw.common.util.DisplayNameResolver
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.adoptclaw.model.AdoptClawRequest
import com.peldavo.claw.pages.adoptclaw.model.ClawProfile
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.chat.model.MessageSenderType
import com.peldavo.claw.pages.chat.model.MessageStatus
import com.peldavo.claw.pages.chat.model.MessageType
import com.peldavo.claw.pages.friends.model.FriendRemarkSync
import com.peldavo.claw.pages.profile.model.UserProfile
import java.util.UUID

object MainAgentSupport {
    /**
     * These private values are what normalizeStatus writes, and the public READY_STATE constants
     * share them, so callers can compare stored statuses against READY_STATE values directly.
     */
    private const val MAIN_AGENT_STATUS_CREATING = "creating"
    private const val MAIN_AGENT_STATUS_COMPLETED = "completed"
    private const val MAIN_AGENT_STATUS_FAILED = "failed"

    const val READY_STATE_CREATING = MAIN_AGENT_STATUS_CREATING
    const val READY_STATE_COMPLETED = MAIN_AGENT_STATUS_COMPLETED
    const val READY_STATE_FAILED = MAIN_AGENT_STATUS_FAILED

    const val HEADER_STATUS_CREATING = "环境构建中..."
    const val DISCOVER_BLOCK_TOAST = "Agent正在来的路上..."
    const val READY_REPLY_MESSAGE = "我已经准备好了，有什么可以帮你的吗？随时和我说哦～"
    const val WELCOME_MESSAGE = """✨ 嗨！终于见面啦，我是你的专属AI小助手～
以后你的工作、学习和生活，就放心交给我来协助吧！

除了陪你聊天、写东西、查资料、处理任务，我还有隐藏技能哦：
📚 充当备忘录：发图片/文件/链接，我帮你自动划重点、归档整理，随用随调。
🚗 生活小帮手：打车订票、旅行规划、挑选好物，一句话帮你全安排。
🎓 学习搭子：带你追踪全球AI前沿，写论文也能轻松助攻。
🎨 创作伙伴：帮你找爆款选题，一键生成图文与短视频，让内容生产变简单。
💼 专业办公管家：化身私人HR/财务/法务，看合同、算账单、职场答疑全搞定。
⏰ 你的专属闹钟：重要行程和待办任务交给我，我会牢牢记住并准时喊你。

需要更专业的服务，还可以去「发现」召唤我的小伙伴～
现在，有什么想做的，随时吩咐我哦！"""
    const val FAILED_REPLY_MESSAGE = "我这边暂时有点忙，恢复后会第一时间提醒你。"
    const val CREATING_REPLY_MESSAGE = "我的环境正在构建中，准备好后会第一时间提醒你"

    private const val FALLBACK_AGENT_TITLE = "我的 Agent"
    private const val FALLBACK_AGENT_DISPLAY_NAME = "我的"
    private const val AGENT_SUFFIX = " 的 Agent"

    /**
     * A null profile passes three blank strings, so the result falls through to "我的 的 Agent".
     */
    fun displayAgentTitle(profile: UserProfile?): String {
        return displayAgentTitle(
            nickname = profile?.nickname.orEmpty(),
            phone = profile?.phone.orEmpty(),
            email = profile?.email.orEmpty()
        )
    }

    fun displayAgentTitle(nickname: String, phone: String = "", email: String = "", fallback: String = FALLBACK_AGENT_DISPLAY_NAME): String {
        val base = DisplayNameResolver.sanitizeNickname(nickname)
            .ifBlank { derivePhoneFallback(phone) }
            .ifBlank { deriveEmailFallback(email) }
            .ifBlank { fallback }
        return if (base.endsWith(AGENT_SUFFIX)) base else "$base$AGENT_SUFFIX"
    }

    fun isMainAgentConversation(conversationId: String, conversationType: String): Boolean {
        // The type is trimmed and compared case-insensitively against "lobster". A blank stored
        // claw id never matches, so no conversation counts as the main agent's before one is
        // saved.
        if (!conversationType.trim().equals("lobster", ignoreCase = true)) return false
        val mainAgentId = AuthState.clawId().trim()
        return mainAgentId.isNotBlank() && mainAgentId.equals(conversationId.trim(), ignoreCase = true)
    }

    /**
     * A missing user, a missing entry or a blank entry all read as creating, so any unknown state
     * is treated as still being built.
     */
    fun currentMainAgentStatus(): String {
        val userId = AuthState.userId().trim()
        if (userId.isBlank()) return MAIN_AGENT_STATUS_CREATING
        return PreferenceManager.getMainAgentStatus(userId)
            ?.takeIf { it.isNotBlank() }
            ?: MAIN_AGENT_STATUS_CREATING
    }

    /**
     * Status is normalized before saving, so only completed, failed or creating is ever written;
     * an unknown value such as "pending" is stored as creating.
     */
    fun updateMainAgentStatus(status: String) {
        val userId = AuthState.userId().trim()
        if (userId.isBlank()) return
        PreferenceManager.saveMainAgentStatus(userId, normalizeStatus(status))
    }

    fun clearMainAgentStatus() {
        val userId = AuthState.userId().trim()
        if (userId.isBlank()) return
        // An empty value is written instead of removing the entry, and currentMainAgentStatus
        // reads that blank as creating.
        PreferenceManager.saveMainAgentStatus(userId, "")
    }

    fun isReadyForDiscover(): Boolean = currentMainAgentStatus() == MAIN_AGENT_STATUS_COMPLETED

    /**
     * Preference order: a type exactly "main", then any type containing "main", then the first
     * entry. The result is null only for an empty list.
     */
    fun selectMainAgent(lobsters: List<ClawProfile>): ClawProfile? {
        return lobsters.firstOrNull { it.lobsterType.trim().equals("main", ignoreCase = true) }
            ?: lobsters.firstOrNull { it.lobsterType.trim().contains("main", ignoreCase = true) }
            ?: lobsters.firstOrNull()
    }

    /**
     * The flags are keyed by user id and trimmed conversation id. With no signed-in user, the
     * check returns false and markWelcomeShown stores nothing, so the welcome can show again.
     */
    fun hasShownWelcome(conversationId: String): Boolean {
        val userId = AuthState.userId().trim()
        if (userId.isBlank()) return false
        return PreferenceManager.hasShownMainAgentWelcome(userId, conversationId.trim())
    }

    fun markWelcomeShown(conversationId: String) {
        val userId = AuthState.userId().trim()
        if (userId.isBlank()) return
        PreferenceManager.saveMainAgentWelcomeShown(userId, conversationId.trim(), true)
    }

    fun hasShownReadyNotice(conversationId: String): Boolean {
        val userId = AuthState.userId().trim()
        if (userId.isBlank()) return false
        return PreferenceManager.hasShownMainAgentReadyNotice(userId, conversationId.trim())
    }

    fun markReadyNoticeShown(conversationId: String) {
        val userId = AuthState.userId().trim()
        if (userId.isBlank()) return
        PreferenceManager.saveMainAgentReadyNoticeShown(userId, conversationId.trim(), true)
    }

    /**
     * A blank conversation id becomes "main_agent" in both the id and the conversation field. The
     * id is "local_main_agent_<stableKey>_<conversation>", so the same key and conversation always
     * give the same id. The sender name falls back to "我的 Agent" when no claw name is stored.
     */
    fun buildSystemMessage(conversationId: String, content: String, timestamp: Long, stableKey: String): Message {
        val safeConversationId = conversationId.trim().ifBlank { "main_agent" }
        return Message(
            id = "local_main_agent_${stableKey}_$safeConversationId",
            conversationId = safeConversationId,
            content = content,
            sender = MessageSenderType.CLAW,
            timestamp = timestamp,
            status = MessageStatus.SENT,
            type = MessageType.SYSTEM,
            senderUserId = AuthState.clawId(),
            senderDisplayName = AuthState.clawName().ifBlank { FALLBACK_AGENT_TITLE }
        )
    }

    fun buildUserLocalMessage(conversationId: String, content: String, timestamp: Long = System.currentTimeMillis()): Message {
        // Removing the dashes gives a 32-character hex id after "local_user_". The conversation id
        // is used untrimmed here, unlike in system messages.
        val messageId = UUID.randomUUID().toString()
        return Message(
            id = "local_user_${messageId.replace("-", "")}",
            conversationId = conversationId,
            content = content,
            sender = MessageSenderType.USER,
            timestamp = timestamp,
            status = MessageStatus.SENT,
            type = MessageType.TEXT,
            senderUserId = AuthState.userId()
        )
    }

    /**
     * The key contains the timestamp, so each creating reply is a separate message. The ready and
     * welcome builders use fixed keys, so rebuilding them for one conversation yields the same id.
     */
    fun buildCreatingReply(conversationId: String, timestamp: Long = System.currentTimeMillis()): Message {
        return buildSystemMessage(
            conversationId = conversationId,
            content = CREATING_REPLY_MESSAGE,
            timestamp = timestamp,
            stableKey = "creating_reply_$timestamp"
        )
    }

    fun buildReadyReply(conversationId: String, timestamp: Long = System.currentTimeMillis()): Message {
        return buildSystemMessage(
            conversationId = conversationId,
            content = READY_REPLY_MESSAGE,
            timestamp = timestamp,
            stableKey = "ready_reply"
        )
    }

    fun buildWelcomeMessage(conversationId: String, timestamp: Long = System.currentTimeMillis()): Message {
        return buildSystemMessage(
            conversationId = conversationId,
            content = WELCOME_MESSAGE,
            timestamp = timestamp,
            stableKey = "welcome"
        )
    }

    fun buildFailedReply(conversationId: String, timestamp: Long = System.currentTimeMillis()): Message {
        return buildSystemMessage(
            conversationId = conversationId,
            content = FAILED_REPLY_MESSAGE,
            timestamp = timestamp,
            stableKey = "failed_reply_$timestamp"
        )
    }

    /**
     * require throws IllegalArgumentException for a blank profile id. With no stored claw id, the
     * server creates an agent named from the profile. Otherwise the server list is searched for
     * the stored id, then selectMainAgent is tried, then a placeholder is built from the stored
     * id, name and status if the list is empty. The method returns the server object, not the copy
     * whose blank name was filled in.
     */
    suspend fun ensureMainAgentCreated(profile: UserProfile): ClawProfile {
        val userId = profile.id.trim()
        require(userId.isNotBlank()) { "user id is blank" }
        val existingMainAgentId = AuthState.clawId().trim()
        // No local main agent yet: create one on the server.
        if (existingMainAgentId.isBlank()) {
            val created = ApiProvider.apiService.createClaw(
                userId = userId,
                request = AdoptClawRequest(
                    name = displayAgentTitle(profile),
                    avatarUrl = DefaultAvatarCatalog.defaultLobsterToken(userId.ifBlank { displayAgentTitle(profile) })
                )
            )
            syncLocalMainAgentProfile(
                created.copy(name = created.name.ifBlank { displayAgentTitle(profile) })
            )
            // This runs after the sync step has already saved a status, so it is the last write. A
            // blank server status is saved as creating here, even though the sync step had kept
            // the stored value.
            updateMainAgentStatus(created.status)
            return created
        }
        val lobsters = ApiProvider.apiService.getLobsters(userId)
        // existingMainAgentId is already trimmed, so only the server ids need trimming before the
        // case-insensitive match.
        val selected = lobsters.firstOrNull { it.id.trim().equals(existingMainAgentId, ignoreCase = true) }
            ?: selectMainAgent(lobsters)
            ?: ClawProfile(
                id = existingMainAgentId,
                name = AuthState.clawName().ifBlank { displayAgentTitle(profile) },
                avatarUrl = DefaultAvatarCatalog.defaultLobsterToken(existingMainAgentId),
                createdAt = System.currentTimeMillis(),
                status = currentMainAgentStatus()
            )
        syncLocalMainAgentProfile(
            selected.copy(name = selected.name.ifBlank { displayAgentTitle(profile) })
        )
        // A blank status keeps whatever is stored instead of resetting it to creating.
        updateMainAgentStatus(selected.status.ifBlank { currentMainAgentStatus() })
        return selected
    }

    /**
     * Returns null without a network call when there is no claw id or the stored name already
     * equals the expected title. Otherwise the server result becomes the local state.
     */
    suspend fun syncMainAgentNickname(profile: UserProfile): ClawProfile? {
        val mainAgentId = AuthState.clawId().trim()
        if (mainAgentId.isBlank()) return null
        val expectedName = displayAgentTitle(profile)
        if (AuthState.clawName().trim() == expectedName) return null
        val updated = ApiProvider.apiService.updateClaw(
            clawId = mainAgentId,
            nickname = expectedName
        )
        syncLocalMainAgentProfile(updated.copy(name = updated.name.ifBlank { expectedName }))
        updateMainAgentStatus(updated.status)
        return updated
    }

    /**
     * A blank id or name falls back to the stored value; if either is still blank, nothing is
     * saved or published and the input comes back unchanged. currentMainAgentId is read before
     * saveClawProfile and AuthState.clawId() again after it, so the aliases cover both the old and
     * the new id when they differ. The returned copy carries the trimmed id and name.
     */
    fun syncLocalMainAgentProfile(profile: ClawProfile): ClawProfile {
        val currentMainAgentId = AuthState.clawId().trim()
        val targetId = profile.id.trim().ifBlank { AuthState.clawId().trim() }
        val targetName = profile.name.trim().ifBlank { AuthState.clawName().trim() }
        if (targetId.isBlank() || targetName.isBlank()) return profile
        AuthState.saveClawProfile(
            clawId = targetId,
            clawName = targetName
        )
        updateMainAgentStatus(profile.status.ifBlank { currentMainAgentStatus() })
        FriendRemarkSync.publish(
            userId = targetId,
            remark = "",
            nickname = targetName,
            avatar = profile.avatarUrl.trim(),
            aliases = buildMainAgentAliases(
                targetId,
                profile.botId,
                currentMainAgentId,
                AuthState.clawId()
            )
        )
        return profile.copy(id = targetId, name = targetName)
    }

    /**
     * The profile whose id matches the stored claw id wins; otherwise selectMainAgent chooses.
     */
    fun syncLocalMainAgentFromProfiles(lobsters: List<ClawProfile>): ClawProfile? {
        if (lobsters.isEmpty()) return null
        val currentMainAgentId = AuthState.clawId().trim().takeIf { it.isNotBlank() }
        val matched = currentMainAgentId?.let { currentId ->
            lobsters.firstOrNull { it.id.trim().equals(currentId, ignoreCase = true) }
        }
        val target = matched ?: selectMainAgent(lobsters) ?: return null
        return syncLocalMainAgentProfile(target)
    }

    /**
     * The set keeps insertion order and drops duplicates. For example, "lobster_abc" yields
     * "lobster_abc", "abc", "bot_abc", "claw_abc", "C2Cabc" and "C2C_abc". A blank value is
     * skipped.
     */
    private fun buildMainAgentAliases(vararg values: String): Set<String> {
        val aliases = linkedSetOf<String>()
        fun add(value: String) {
            val normalized = value.trim()
            if (normalized.isBlank()) return
            aliases += normalized
            val canonical = normalizeMainAgentId(normalized)
            if (canonical.isBlank()) return
            aliases += canonical
            aliases += "lobster_$canonical"
            aliases += "bot_$canonical"
            aliases += "claw_$canonical"
            aliases += "C2C$canonical"
            aliases += "C2C_$canonical"
        }
        values.forEach { add(it) }
        return aliases
    }

    /**
     * Prefixes are matched without regard to case. The c2c forms recurse, so "C2C_lobster_abc"
     * becomes "lobster_abc" and then "abc". The other prefixes are removed once only, so
     * "bot_claw_x" becomes "claw_x". "c2c_" is checked before "C2C" so its underscore is consumed
     * along with it.
     */
    private fun normalizeMainAgentId(value: String): String {
        var current = value.trim()
        when {
            current.startsWith("c2c_", ignoreCase = true) -> {
                return normalizeMainAgentId(current.substring(4))
            }

            current.startsWith("C2C", ignoreCase = true) -> {
                return normalizeMainAgentId(current.substring(3).trimStart('_'))
            }

            current.startsWith("user_", ignoreCase = true) -> current = current.substring(5)
            current.startsWith("lobster_", ignoreCase = true) -> current = current.substring(8)
            current.startsWith("bot_", ignoreCase = true) -> current = current.substring(4)
            current.startsWith("claw_", ignoreCase = true) -> current = current.substring(5)
        }
        return current
    }

    fun buildMainAgentChatRoute(
        clawId: String = AuthState.clawId(),
        clawName: String = AuthState.clawName(),
        profile: UserProfile? = null
    ): String {
        val safeClawId = clawId.trim()
        // Without a claw id, the route goes to the conversation list instead of a chat.
        if (safeClawId.isBlank()) return "pages/conversationlist"
        val safeClawName = clawName.trim().ifBlank { displayAgentTitle(profile) }
        // Each path segment is Uri-encoded, and the type segment is "lobster", which is the type
        // isMainAgentConversation accepts. The rawConversationId query is left empty.
        return "pages/chat/${Uri.encode(safeClawId)}/${Uri.encode("lobster")}/${Uri.encode(safeClawName)}?rawConversationId="
    }

    private fun normalizeStatus(status: String): String {
        // Trimmed and lowercased first, so " Completed " is stored as completed.
        return when (status.trim().lowercase()) {
            MAIN_AGENT_STATUS_COMPLETED -> MAIN_AGENT_STATUS_COMPLETED
            MAIN_AGENT_STATUS_FAILED -> MAIN_AGENT_STATUS_FAILED
            else -> MAIN_AGENT_STATUS_CREATING
        }
    }

    private fun derivePhoneFallback(phone: String): String {
        val normalized = phone.trim()
        if (normalized.isBlank()) return ""
        // A number shorter than four characters is returned whole.
        return normalized.takeLast(4).ifBlank { normalized }
    }

    private fun deriveEmailFallback(email: String): String {
        val normalized = email.trim()
        if (normalized.isBlank()) return ""
        // Without '@' the whole string is returned. "@x.com" gives an empty string, so
        // displayAgentTitle moves on to the next fallback.
        return normalized.substringBefore('@').trim()
    }
}
