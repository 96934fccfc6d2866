package com.peldavo.claw.pages.teamartifacts.view

import com.peldavo.claw.pages.chat.model.ForwardTargetConversationsSnapshot
import com.google.gson.Gson

import kotlinx.coroutines.CoroutineScope

/** 在协程中恢复共享目标列表缓存。 */
internal class TeamArtifactShareTargetsCacheLoader(
    private val gson: Gson,
    private val userId: String,
) : suspend (CoroutineScope) -> ForwardTargetConversationsSnapshot? {
    /**
     * The scope argument is not used. A null result from the restore is passed through unchanged,
     * so callers must handle null.
     */
    override suspend fun invoke(coroutineScope: CoroutineScope): ForwardTargetConversationsSnapshot? =
        restoreTeamArtifactShareTargetsCache(gson, userId)
}
