/*
 * Lists the four categories a LobsterMemory's type field can take.
 */
package com.peldavo.claw.pages.memory.model

enum class MemoryType { PREFERENCE, FACT, HABIT, OTHER }
