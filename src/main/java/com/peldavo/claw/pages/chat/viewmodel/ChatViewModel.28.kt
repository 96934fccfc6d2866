package com.peldavo.claw.pages.chat.viewmodel

import com.peldavo.claw.common.base.BaseViewModel
import com.peldavo.claw.pages.teamartifacts.model.UnifiedArtifactFile
import com.peldavo.claw.pages.teams.model.Team
import com.peldavo.claw.pages.teams.model.TeamMember

class ChatViewModel : BaseViewModel() {
    internal data class PendingFileSizeHydration(
        val messageId: String,
        val fileUrl: String,
        val fileName: String,
        val mimeType: String
    ) {
        /**
         * Trimmed, so message ids that differ only by leading or trailing whitespace give the same
         * key.
         */
        val key: String = messageId.trim()
    }

    private data class TeamPeerProgressTemplate(
        val team: Team,
        val member: TeamMember,
        val memberName: String
    )

    private data class TeamPeerMatch(
        val team: Team,
        val member: TeamMember
    )

    private data class TeamProgressHintPayload(
        val matched: Boolean,
        val teamName: String,
        val agentNames: List<String>,
        val entries: List<String>,
        val progressTemplate: TeamPeerProgressTemplate?
    )

    /**
     * Files belong to the conversation they were looked up for, and createdAt records when the
     * lookup was made so its age can be checked.
     */
    private data class UnifiedArtifactFileLookupCache(
        val context: FileSizeHydrationConversation,
        val createdAt: Long,
        val files: List<UnifiedArtifactFile>
    )
}
