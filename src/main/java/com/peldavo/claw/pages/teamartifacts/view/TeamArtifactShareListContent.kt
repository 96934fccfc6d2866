/*
 * Fills a lazy list with one row per share target in filteredTargets. A single item-content object
 * holds the shared selection, mode, sending and route state, along with the texts, coroutine scope
 * and chat API that each row needs. Every row therefore reads and writes the same state holders.
 * The rows reflect whatever filteredTargets held when this instance was built, so a new filter
 * result needs a new instance.
 */
package com.peldavo.claw.pages.teamartifacts.view

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.peldavo.claw.pages.chat.api.ChatApi
import kotlinx.coroutines.CoroutineScope

/** 共享：分享目标列表（单选/多选）。 */
internal class TeamArtifactShareListContent(
    private val filteredTargets: List<TeamArtifactShareTarget>,
    private val selectedTargetKeys: MutableState<Set<String>>,
    private val multiSelect: MutableState<Boolean>,
    private val sending: MutableState<Boolean>,
    private val routeState: TeamArtifactShareRouteState,
    private val context: Context,
    private val sendFailedText: String,
    private val coroutineScope: CoroutineScope,
    private val forwardSuccessText: String,
    private val chatApi: ChatApi,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // Count, key, contentType and item content all index the same filteredTargets list, so
        // they stay in step. Rows are keyed by their target's key, so they keep their identity
        // when filtering reorders them.
        val rowContent = TeamArtifactShareItemContent(
            items = filteredTargets,
            filteredTargets = filteredTargets,
            selectedTargetKeys = selectedTargetKeys,
            multiSelect = multiSelect,
            sending = sending,
            routeState = routeState,
            context = context,
            sendFailedText = sendFailedText,
            coroutineScope = coroutineScope,
            forwardSuccessText = forwardSuccessText,
            chatApi = chatApi,
        )
        // The count comes from filteredTargets.size, so an empty list yields no rows rather than
        // an error. Each row calls the shared content with its own index.
        lazyColumn.items(
            count = filteredTargets.size,
            key = TeamArtifactShareItemKey(TeamArtifactShareTargetKey, filteredTargets),
            contentType = TeamArtifactShareItemContentType(filteredTargets),
        ) { index -> rowContent(this, index) }
    }
}
