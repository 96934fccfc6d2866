package com.peldavo.claw.pages.discover.viewmodel

import androidx.lifecycle.viewModelScope
import com.peldavo.claw.R
import com.peldavo.claw.common.app.AppConfig
import com.peldavo.claw.common.base.BaseViewModel
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.storage.ApiCacheManager
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.discover.api.DiscoverApi
import com.peldavo.claw.pages.discover.model.AgentTeam
import com.peldavo.claw.pages.discover.model.CommunityLobster
import com.peldavo.claw.pages.discover.model.DiscoverAgentCard
import com.google.gson.Gson
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class DiscoverViewModel(
    private val api: DiscoverApi,
    private val gson: Gson
) : BaseViewModel() {
    private var discoverCurrentPage: Int = 0
    private var discoverGroupCurrentPage: Int = 0
    private var discoverTotalCount: Int = 0
    private var discoverGroupTotalCount: Int = 0
    private var hasMoreDiscoverAgents: Boolean = true
    private var hasMoreDiscoverGroups: Boolean = true
    private var cachedDiscoverPagesByCategory: Map<String, DiscoverCategoryCacheSnapshot> = emptyMap()
    private var suppressPersonalAutoEnter: Boolean = false
    private val teamGroupPollingJobs = mutableMapOf<String, Job>()
    private val teamAutoEnterGuardIds = mutableSetOf<String>()

    private fun startPollingPublicGroupClaim(team: AgentTeam) {
        val templateTeamId = team.id.trim()
        if (templateTeamId.isBlank()) {
            return
        }
        // Only one polling loop runs per template id. A second call while it is active does
        // nothing.
        if (teamGroupPollingJobs[templateTeamId]?.isActive == true) {
            return
        }
        if (!AuthState.hasSession()) {
            return
        }
        // Each launch replaces the map entry for this id. The completion handler below removes the
        // entry only if it still points to this same job, so a newer job for the id is never
        // dropped.
        val existingJob = viewModelScope.launch {
            // There are up to 30 claim attempts, 2 seconds apart, with no wait before the first.
            // That is about 58 seconds in total before giving up.
            val maxAttempts = 30
            for (attempt in 0 until maxAttempts) {
                if (attempt > 0) {
                    delay(2_000L)
                }
                // A thrown error counts the same as no result, so the loop goes on to the next
                // attempt.
                val claim = runCatching { api.claimPublicGroup(team = team, allowMock = false) }.getOrNull()
                if (claim != null && handlePublicGroupClaimResult(team = team, result = claim, emitFailedToast = true)) {
                    return@launch
                }
            }
            // All attempts failed. Auto-enter is cleared only if it still targets this team.
            // Personal auto-enter is re-enabled once no team guards are left.
            if (autoEnterTeamTemplateId == templateTeamId) {
                autoEnterTeamTemplateId = null
            }
            removeTeamClaimState(templateTeamId, false)
            teamAutoEnterGuardIds.remove(templateTeamId)
            if (teamAutoEnterGuardIds.isEmpty()) {
                suppressPersonalAutoEnter = false
            }
            failedTeamClaimIds = failedTeamClaimIds + templateTeamId
            emitError(L10n.text(R.string.pages_discover_public_group_creating_hint))
        }
        teamGroupPollingJobs[templateTeamId] = existingJob
        existingJob.invokeOnCompletion {
            if (teamGroupPollingJobs[templateTeamId] === existingJob) {
                teamGroupPollingJobs.remove(templateTeamId)
            }
        }
    }

    private fun restoreDiscoverCacheIfNeeded(
        force: Boolean = false,
        restoreSelectedCategory: Boolean = force
    ) {
        if (!AuthState.hasSession()) {
            return
        }
        // Unless forced, the cache is only restored when nothing is loaded yet. This avoids
        // overwriting fresh data.
        if (!force && (discoverAgents.isNotEmpty() || agentTeams.isNotEmpty() || personalAgents.isNotEmpty())) {
            return
        }
        val user = AuthState.userId().trim()
        if (user.isBlank()) {
            return
        }
        val cachedValue = ApiCacheManager.getDiscoverCache(user)
        if (cachedValue.isBlank()) {
            return
        }

        runCatching {
            val snapshot = gson.fromJson(cachedValue, DiscoverCacheSnapshot::class.java) ?: return@runCatching
            // A cache written in the other mock mode is ignored.
            if (snapshot.mockMode != AppConfig.isMockMode) {
                return@runCatching
            }
            cachedDiscoverPagesByCategory = normalizeDiscoverPageCache(snapshot)
            val cachedClaimedIds = snapshot.claimedAgentIds.orEmpty()
                .mapNotNull { id -> (id as? Number)?.toInt() }
            if (cachedClaimedIds.isNotEmpty()) {
                claimedAgentIds = claimedAgentIds + cachedClaimedIds
            }
            // AI group data is never restored from cache. Its state is reset here, and any polling
            // is cancelled.
            clearDiscoverAiGroupState(cancelPolling = true)
            val cachedCategories = snapshot.discoverCategories.orEmpty()
                .mapNotNull { (it as? String)?.trim() }
                .filter { it.isNotBlank() }
            if ((force || discoverCategories.isEmpty()) && cachedCategories.isNotEmpty()) {
                discoverCategories = normalizeDiscoverCategories(cachedCategories)
            }
            // By default the selected category is only restored on a forced restore.
            if (restoreSelectedCategory) {
                selectedCategory = normalizeDiscoverCategory(snapshot.selectedCategory)
            }
            if (force || discoverAgents.isEmpty()) {
                applyCachedDiscoverPageForSelectedCategory(clearIfMissing = false)
            }
            val restoredPersonalAgents = snapshot.personalAgents.orEmpty()
                .mapNotNull { it as? CommunityLobster }
            if ((force || personalAgents.isEmpty()) && restoredPersonalAgents.isNotEmpty()) {
                personalAgents = applyClaimedFlags(
                    restoredPersonalAgents
                )
            }
            if (personalAgents.isNotEmpty()) {
                syncPersonalAgentDeployStates(personalAgents)
            }
        }.getOrElse {
            // Any parse or apply failure overwrites the cache with an empty string. The next
            // restore then stops at the blank check above.
            ApiCacheManager.saveDiscoverCache(user, "")
        }
    }

    private fun normalizeDiscoverPageCache(snapshot: DiscoverCacheSnapshot): Map<String, DiscoverCategoryCacheSnapshot> {
        val nestedCache = snapshot.discoverPagesByCategory.orEmpty()
            .filterKeys { category -> !isDiscoverAiGroupCategoryForViewModel(category) }
            .mapNotNull { (category, pageCache) ->
                val key = normalizeDiscoverCategory(category)
                if (key.isBlank()) null else key to pageCache
            }
            .toMap()
        // This handles the older flat layout. Top-level agents are filed under the snapshot's
        // selected category. If a nested entry for that category exists, it wins.
        val legacyAgents = snapshot.discoverAgents.orEmpty()
            .mapNotNull { it as? DiscoverAgentCard }
        if (legacyAgents.isEmpty()) {
            return nestedCache
        }
        val legacyCategory = normalizeDiscoverCategory(snapshot.selectedCategory)
        if (nestedCache.containsKey(legacyCategory)) {
            return nestedCache
        }
        return nestedCache + (
            legacyCategory to DiscoverCategoryCacheSnapshot(
                discoverAgents = legacyAgents,
                discoverCurrentPage = snapshot.discoverCurrentPage,
                discoverTotalCount = snapshot.discoverTotalCount,
                hasMoreDiscoverAgents = snapshot.hasMoreDiscoverAgents,
                cachedAt = snapshot.cachedAt
            )
            )
    }

    /**
     * Returns true only when a cached page was applied. With clearIfMissing false, the current
     * page is left as it is.
     */
    private fun applyCachedDiscoverPageForSelectedCategory(clearIfMissing: Boolean): Boolean {
        val key = normalizeDiscoverCategory(selectedCategory)
        val cached = cachedDiscoverPagesByCategory[key]
        if (cached == null) {
            if (clearIfMissing) {
                clearDiscoverPageState()
            }
            return false
        }
        discoverAgents = cached.discoverAgents
        setVisibleDiscoverAgents(cached.discoverAgents)
        discoverCurrentPage = cached.discoverCurrentPage
        discoverTotalCount = cached.discoverTotalCount
        hasMoreDiscoverAgents = cached.hasMoreDiscoverAgents
        return true
    }

    private fun clearDiscoverPageState() {
        discoverAgents = emptyList()
        setVisibleDiscoverAgents(emptyList())
        discoverCurrentPage = 0
        discoverTotalCount = 0
        // hasMore starts as true, so the next load fetches from the first page.
        hasMoreDiscoverAgents = true
    }

    private fun clearDiscoverGroupPageState() {
        agentTeams = emptyList()
        discoverGroupCurrentPage = 0
        discoverGroupTotalCount = 0
        hasMoreDiscoverGroups = true
    }

    internal fun clearDiscoverAiGroupState(cancelPolling: Boolean) {
        clearDiscoverGroupPageState()
        setLoadingMoreDiscoverGroups(false)
        failedTeamClaimIds = emptySet()
        setTeamClaimStates(emptyMap())
        autoEnterTeamTemplateId = null
        teamAutoEnterGuardIds.clear()
        suppressPersonalAutoEnter = false
        setPendingGroupChatTarget(null)
        if (cancelPolling) {
            // Only active jobs need cancelling. The map is cleared regardless, so their completion
            // handlers find no matching entry.
            teamGroupPollingJobs.values.forEach { job ->
                if (job.isActive) {
                    job.cancel()
                }
            }
            teamGroupPollingJobs.clear()
        }
    }

    private fun resetSmartPartyState() {
        setSmartPartyPrompts(emptyList())
        setSmartPartyPromptLoading(false)
        setSmartPartyMatching(false)
        setSmartPartyCreating(false)
        setSmartPartyPlans(emptyList())
        setSmartPartyDialogState(SmartPartyDialogState.hidden)
    }

    private fun cacheDiscoverPageForSelectedCategory() {
        val key = normalizeDiscoverCategory(selectedCategory)
        // This replaces any earlier entry for the category and stamps it with the current time.
        cachedDiscoverPagesByCategory = cachedDiscoverPagesByCategory + (
            key to DiscoverCategoryCacheSnapshot(
                discoverAgents = discoverAgents,
                discoverCurrentPage = discoverCurrentPage,
                discoverTotalCount = discoverTotalCount,
                hasMoreDiscoverAgents = hasMoreDiscoverAgents,
                cachedAt = System.currentTimeMillis()
            )
            )
    }

    private fun safeCacheText(value: String?): String {
        return value?.trim().orEmpty()
    }

    /**
     * Keeps the first occurrence of each category in order. Blank and AI group categories are
     * removed.
     */
    private fun normalizeDiscoverCategories(categories: List<String>): List<String> {
        return categories
            .map { category -> normalizeDiscoverCategory(category) }
            .filter { it.isNotBlank() }
            .filterNot { isDiscoverAiGroupCategoryForViewModel(it) }
            .distinct()
    }

    companion object
}
