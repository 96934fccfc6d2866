/*
 * Request body for the deliverables list call; SerializedName maps the properties to snake_case
 * JSON keys.
 */
package com.peldavo.claw.pages.teamartifacts.api

import com.google.gson.annotations.SerializedName

/**
 * By default it asks for page 1 with 100 items, and Gson by default leaves out the lobster_id key
 * when it is null.
 */
internal data class DeliverablesListRequest(
    @SerializedName("source_type")
    val sourceType: String,
    @SerializedName("source_id")
    val sourceId: String,
    @SerializedName("lobster_id")
    val lobsterId: String? = null,
    val page: Int = 1,
    @SerializedName("page_size")
    val pageSize: Int = 100,
)
