/*
 * Opens a tapped file from the unified tree view in the artifact preview, passing along the
 * conversation details the handler was built with. It first looks the file's id up in the view
 * model's loaded artifacts and uses that record if one exists. Otherwise it converts the file into
 * an artifact with toTeamArtifact.
 */
package com.peldavo.claw.pages.teamartifacts.view

import android.content.Context
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import com.peldavo.claw.pages.teamartifacts.model.UnifiedArtifactFile
import com.peldavo.claw.pages.teamartifacts.viewmodel.TeamArtifactsViewModel

/** 统一视图打开真实文件：优先复用已加载的 TeamArtifact，找不到时由 UnifiedArtifactFile 转换兜底。 */
internal class TeamArtifactOpenFileHandler(
    private val viewModel: TeamArtifactsViewModel,
    private val context: Context,
    private val conversationId: String,
    private val parsedConversationType: ConversationType,
    private val conversationTitle: String,
    private val rawConversationId: String,
) : (UnifiedArtifactFile) -> Unit {
    override fun invoke(file: UnifiedArtifactFile) {
        // Matches on id only and takes the first hit, so duplicate ids resolve to the earliest
        // loaded artifact.
        val record = viewModel.artifacts.firstOrNull { it.id == file.id }
        if (record != null) {
            openArtifactPreview(
                context = context,
                conversationId = conversationId,
                conversationType = parsedConversationType,
                conversationTitle = conversationTitle,
                conversationTargetId = rawConversationId,
                viewModel = viewModel,
                artifact = record,
            )
        } else {
            // Fallback for when no loaded artifact has this id. The two branches differ only in
            // where the artifact comes from.
            openArtifactPreview(
                context = context,
                conversationId = conversationId,
                conversationType = parsedConversationType,
                conversationTitle = conversationTitle,
                conversationTargetId = rawConversationId,
                viewModel = viewModel,
                artifact = file.toTeamArtifact(context),
            )
        }
    }
}
