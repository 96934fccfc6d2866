/*
 * A knowledge document node in which directories can hold nested nodes in children, so a whole
 * tree can be walked recursively.
 */
package com.peldavo.claw.pages.teamartifacts.api

internal data class KnowledgeDocument(
    val id: Long,
    val groupId: String,
    val name: String,
    val isDir: Boolean,
    val fileType: String,
    val fileSize: Long,
    val previewUrl: String,
    val downloadUrl: String,
    val createdAt: String,
    val updatedAt: String,
    val children: List<KnowledgeDocument>,
)
