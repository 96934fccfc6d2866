/*
 * Paged public-group query; keyword and category default to empty strings when a caller omits
 * them, and pageSize goes out as page_size.
 */
package com.peldavo.claw.common.network.api.real

import com.google.gson.annotations.SerializedName

internal data class PublicGroupListRequest(
    val page: Int,
    @SerializedName("page_size") val pageSize: Int,
    val keyword: String = "",
    val category: String = "",
)
