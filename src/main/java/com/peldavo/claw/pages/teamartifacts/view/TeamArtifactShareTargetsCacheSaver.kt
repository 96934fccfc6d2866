package com.peldavo.claw.pages.teamartifacts.view

import com.peldavo.claw.pages.chat.model.ForwardTargetConversationsSnapshot
import com.google.gson.Gson

import kotlinx.coroutines.CoroutineScope

/** 在协程中写入共享目标列表缓存。 */
internal class TeamArtifactShareTargetsCacheSaver(
    private val gson: Gson,
    private val userId: String,
    private val loadedSnapshot: ForwardTargetConversationsSnapshot,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is not used; it is there only so this fits the suspend CoroutineScope
     * lambda shape. The write happens in the calling coroutine.
     */
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        persistTeamArtifactShareTargetsCache(gson, userId, loadedSnapshot)
    }
}
