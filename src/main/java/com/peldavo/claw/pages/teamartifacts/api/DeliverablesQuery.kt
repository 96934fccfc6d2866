/*
 * Typed query parameters for deliverables, with an enum source type instead of a string.
 */
package com.peldavo.claw.pages.teamartifacts.api

internal data class DeliverablesQuery(
    val sourceType: DeliverablesSourceType,
    val sourceId: String,
    val lobsterId: String?,
    val page: Int,
    val pageSize: Int,
)
