package com.peldavo.claw.pages.teamartifacts.model

/**
 * 统一产物文件实体。
 */
data class UnifiedArtifactFile(
    val id: String,
    val name: String,
    val type: TeamArtifactType,
    val fileUrl: String,
    val fileSizeBytes: Long = 0L,
    val mimeType: String = "",
    val createdAt: String = "",
    val updatedAt: String = "",
    val rootId: String,
    val rootName: String,
    val rootKind: UnifiedArtifactRootKind,
    val section: UnifiedArtifactSectionKind,
    val categories: List<String> = emptyList(),
    val groupId: String = "",
    val knowledgeId: Long = 0L,
)
