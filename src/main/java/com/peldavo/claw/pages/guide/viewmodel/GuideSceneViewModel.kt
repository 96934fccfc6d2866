/*
 * Drives a guide scene picker that loads guide queries, shows at most six at a time and lets the
 * user pick at most five before submitting them or skipping. Loading fills allScenes and the first
 * visible batch, and refreshing rotates that batch out of allScenes. Submitting sends the picked
 * ids, then saves a CREATING onboarding state as JSON through AuthState. Both submitting and
 * skipping raise finishToConversation, which stays true until consumeFinishToConversation clears
 * it.
 */
package com.peldavo.claw.pages.guide.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.peldavo.claw.common.base.BaseViewModel
import com.peldavo.claw.common.network.api.GuideQueryItem
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.conversationlist.model.GuideOnboardingState
import com.peldavo.claw.pages.conversationlist.model.GuideOverlayStage
import com.peldavo.claw.pages.conversationlist.model.GuideQuerySnapshot
import com.peldavo.claw.pages.guide.api.GuideApi

class GuideSceneViewModel(
    private val api: GuideApi = GuideApi()
) : BaseViewModel() {
    var visibleScenes: List<GuideQueryItem> by mutableStateOf(emptyList())
        private set

    var selectedSceneIds: Set<String> by mutableStateOf(emptySet())
        private set

    var finishToConversation: Boolean by mutableStateOf(false)
        private set

    var allScenes: List<GuideQueryItem> by mutableStateOf(emptyList())
        private set

    /**
     * Without a session at construction nothing loads, and the lists stay empty until loadScenes
     * is called again.
     */
    init {
        loadScenes()
    }

    fun loadScenes() {
        if (!AuthState.hasSession()) return
        launch(
            block = { api.getGuideQueries() },
            onSuccess = { scenes ->
                allScenes = scenes
                visibleScenes = pickNextScenes(
                    current = emptyList(),
                    source = scenes
                )
                selectedSceneIds = emptySet()
            }
        )
    }

    fun toggleScene(sceneId: String) {
        if (sceneId.isBlank()) return

        val currentSelected = selectedSceneIds
        // Removing a scene is always allowed, even at the limit; adding a sixth is silently
        // ignored, so the set never grows past MAX_SELECTED_SCENES.
        selectedSceneIds = if (currentSelected.contains(sceneId)) {
            currentSelected - sceneId
        } else if (currentSelected.size >= MAX_SELECTED_SCENES) {
            currentSelected
        } else {
            currentSelected + sceneId
        }
    }

    fun refreshVisibleScenes() {
        visibleScenes = pickNextScenes(
            current = visibleScenes,
            source = allScenes
        )
        // Drops picks that rotated out of view: if {a, b} was picked and only a is still visible,
        // {a} remains.
        selectedSceneIds = selectedSceneIds.intersect(visibleScenes.map { it.id }.toSet())
    }

    fun executeSelectedScenes() {
        if (!AuthState.hasSession()) return
        // Copies the ids before launching, so toggles made while the request runs do not change
        // what is submitted or snapshotted.
        val selectedIds = selectedSceneIds.toList()
        if (selectedIds.isEmpty()) return
        val userId = AuthState.userId()
        launch(
            block = {
                api.submitGuideQueryTasks(userId = userId, queryIds = selectedIds)
                selectedIds
            },
            onSuccess = { acceptedIds ->
                val selectedSnapshots = buildSelectedSnapshots(acceptedIds)
                val onboardingState = GuideOnboardingState(
                    stage = GuideOverlayStage.CREATING,
                    submittedAt = System.currentTimeMillis(),
                    selectedQueries = selectedSnapshots,
                    createdQueryIds = emptySet()
                )
                AuthState.saveGuideOnboardingState(onboardingState.toJson())
                finishToConversation = true
            }
        )
    }

    fun skipScenes() {
        AuthState.saveGuideCompleted(true)
        AuthState.clearGuideOnboardingState()
        // Runs at once with no session check or network call, unlike executeSelectedScenes.
        finishToConversation = true
    }

    /**
     * Resetting the flag keeps a still-true value from firing navigation a second time.
     */
    fun consumeFinishToConversation() {
        finishToConversation = false
    }

    // Prefers scenes not currently shown; falls back to the whole source when all were shown.
    private fun pickNextScenes(
        current: List<GuideQueryItem>,
        source: List<GuideQueryItem>
    ): List<GuideQueryItem> {
        if (source.isEmpty()) return emptyList()
        if (source.size <= MAX_VISIBLE_SCENES) return source

        val currentIds = current.map { it.id }.toSet()
        // With 10 scenes and 6 shown, the 4 unseen ones come first and 2 already-shown ones fill
        // the rest.
        val candidates = source.filterNot { currentIds.contains(it.id) }
            .ifEmpty { source }
        // When every source scene was shown, candidates is the whole source and this list is
        // empty, so the result is just a reshuffle of the source.
        val shown = source.filter { currentIds.contains(it.id) && !candidates.contains(it) }
        return (candidates.shuffled() + shown.shuffled())
            .take(MAX_VISIBLE_SCENES)
    }

    private fun buildSelectedSnapshots(selectedIds: List<String>): List<GuideQuerySnapshot> {
        val source = allScenes.associateBy { it.id }
        // Ids missing from allScenes are dropped, so the result can be shorter than selectedIds.
        return selectedIds.mapNotNull { id ->
            source[id]?.let { item ->
                GuideQuerySnapshot(
                    id = item.id,
                    query = item.query,
                    defaultGroupName = item.defaultGroupName,
                    avatar = item.avatar,
                    agentIds = item.agentIds,
                    atAgentIds = item.atAgentIds
                )
            }
        }
    }

    companion object {
        private const val MAX_VISIBLE_SCENES = 6
        private const val MAX_SELECTED_SCENES = 5
    }
}
