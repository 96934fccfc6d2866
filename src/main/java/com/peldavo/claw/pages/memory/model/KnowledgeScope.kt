/*
 * Lists the two scopes a knowledge entry can belong to.
 */
package com.peldavo.claw.pages.memory.model

enum class KnowledgeScope { PERSONAL, TEAM }
