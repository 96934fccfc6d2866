package com.peldavo.claw.pages.discover.viewmodel

import androidx.lifecycle.viewModelScope
import com.peldavo.claw.R
import com.peldavo.claw.common.app.AppConfig
import com.peldavo.claw.common.base.BaseViewModel
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.adoptclaw.model.ClawProfile
import com.peldavo.claw.pages.discover.model.AgentTeam
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DiscoverViewModel : BaseViewModel() {
    private val gson = Gson()
    private var discoverCurrentPage = 0
    private var hasMoreDiscoverAgents = true
    private var discoverTotalCount = 0
    private var discoverGroupCurrentPage = 0
    private var hasMoreDiscoverGroups = true
    private var discoverGroupTotalCount = 0
    private val discoverGroupPageSize = 4
    private val discoverRecommendGroupPageSize = 5
    private var cachedDiscoverPagesByCategory: Map<String, DiscoverCategoryCacheSnapshot> = emptyMap()

    private fun normalizeDiscoverCategory(category: String?): String {
        val value = category?.trim() ?: ""
        return if (value.isBlank() || value.lowercase() in setOf("", "recommended", "recommend") || isDiscoverAiGroupCategoryForViewModel(value)) {
            ""
        } else {
            value
        }
    }

    private fun discoverGroupPageSizeForCategory(category: String): Int {
        return if (isDiscoverRecommendCategoryForViewModel(category)) discoverRecommendGroupPageSize else discoverGroupPageSize
    }

    // Strips at most four leading "group"/"group_" prefixes (any case), one per pass.
    private fun normalizeGroupConversationId(value: String): String {
        var current = value.trim()
        if (current.isBlank()) return ""
        repeat(4) {
            val next = when {
                current.startsWith("GROUP_", ignoreCase = true) -> current.substring(6).trim()
                current.startsWith("GROUP", ignoreCase = true) -> current.substring(5).trimStart().trim()
                current.startsWith("group_", ignoreCase = true) -> current.substring(6).trim()
                current.startsWith("group", ignoreCase = true) -> current.substring(5).trimStart().trim()
                else -> current
            }
            if (next == current) {
                return current.lowercase()
            }
            current = next
        }
        return current.lowercase()
    }

    // Serializes the discover state and stores it for the signed-in user off the main thread.
    internal fun persistDiscoverCache() {
        if (!AuthState.hasSession()) return
        val userId = AuthState.userId().trim()
        if (userId.isBlank()) return
        if (cachedDiscoverPagesByCategory.isEmpty() && (discoverAgents.isNotEmpty() || discoverCurrentPage > 0)) {
            cacheDiscoverPageForSelectedCategory()
        }
        val snapshot = runCatching {
            gson.toJson(
                DiscoverCacheSnapshot(
                    emptyList<AgentTeam>(),
                    personalAgents,
                    discoverAgents,
                    discoverCategories,
                    normalizeDiscoverCategory(selectedCategory),
                    discoverCurrentPage,
                    discoverTotalCount,
                    hasMoreDiscoverAgents,
                    discoverGroupCurrentPage,
                    discoverGroupTotalCount,
                    hasMoreDiscoverGroups,
                    cachedDiscoverPagesByCategory,
                    claimedAgentIds.toList(),
                    emptyList<String>(),
                    emptyList<TeamClaimStateSnapshot>(),
                    AppConfig.isMockMode(),
                    System.currentTimeMillis()
                )
            )
        }.getOrNull() ?: return
        viewModelScope.launch(Dispatchers.IO) {
            persistDiscoverCacheCoroutine(userId, snapshot)
        }
    }

    private fun canOpenShareAgent(): Boolean {
        if (!AuthState.hasSession()) {
            emitError(L10n.text(R.string.pages_conversationlist_need_login_hint))
            return false
        }
        return true
    }

    private fun selectedShareAgent(): ClawProfile? {
        return shareDialogState.agents.firstOrNull { it.id == shareDialogState.selectedAgentId }
            ?: shareDialogState.allAgents.firstOrNull { it.id == shareDialogState.selectedAgentId }
    }

    private fun openShareAgentDetailsForCreatedAgent(createdAgent: ClawProfile) {
        val sharedAgent = createdAgent.copy(
            name = createdAgent.name.trim(),
            avatarUrl = createdAgent.avatarUrl.trim(),
            lobsterType = createdAgent.lobsterType.trim().ifBlank { "agent" }
        )
        shareDialogState = ShareAgentDialogState(
            true,
            ShareAgentStep.DETAILS,
            false,
            true,
            "",
            listOf(sharedAgent),
            listOf(sharedAgent),
            sharedAgent.id,
            sharedAgent.description,
            emptyList(),
            ShareAgentEmptyStateKind.NO_OWNED_AGENTS,
            true
        )
        loadShareAgentDetail(sharedAgent)
        refresh()
    }

    private fun selectFallbackShareAgentForDetails(): ClawProfile? {
        val candidates = shareDialogState.allAgents
        return candidates.firstOrNull { it.lobsterType.trim().equals("agent", ignoreCase = true) }
            ?: candidates.firstOrNull(::canShareAgent)
            ?: candidates.firstOrNull()
    }

    private fun hasReadyMainAgent(profiles: List<ClawProfile>): Boolean = profiles.any { profile ->
        val lobsterType = profile.lobsterType.trim().lowercase()
        val status = profile.status.trim().lowercase()
        val isMainType = lobsterType.isBlank() || lobsterType == "main"
        val isReadyStatus = status in setOf("active", "completed", "ready", "running", "working", "done", "success", "succeed")
        isMainType && isReadyStatus
    }

    private fun canShareAgent(profile: ClawProfile): Boolean {
        return profile.isShareable == true || profile.ownerPublicAgentId.trim().isNotBlank()
    }

    private fun isShareAgentReady(profile: ClawProfile): Boolean {
        val status = profile.status.trim().lowercase()
        return status in setOf("active", "completed")
    }

    private fun normalizeQuickCommands(commands: List<String>): List<String> {
        val cleaned = commands
            .map { it.trim().take(40) }
            .filter { it.isNotBlank() }
            .take(3)
        return cleaned
    }

    fun startSmartParty(topic: String) {
    }

    companion object {
    }
}
