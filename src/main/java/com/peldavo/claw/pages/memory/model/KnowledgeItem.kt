/*
 * Holds one knowledge entry's fields; teamId defaults to an empty string when a caller omits it.
 */
package com.peldavo.claw.pages.memory.model

data class KnowledgeItem(
    val id: String,
    val title: String,
    val fileType: String,
    val scope: KnowledgeScope,
    val teamId: String = "",
    val size: Long,
    val createdAt: String
)
