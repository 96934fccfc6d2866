/*
 * Holds one stored memory, with its timestamps kept as plain strings.
 */
package com.peldavo.claw.pages.memory.model

data class LobsterMemory(
    val id: String,
    val type: MemoryType,
    val content: String,
    val source: String,
    val createdAt: String,
    val updatedAt: String
)
