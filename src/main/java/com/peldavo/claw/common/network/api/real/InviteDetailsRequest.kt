/*
 * Paging request for invite details, defaulting to the first page of 10.
 */
package com.peldavo.claw.common.network.api.real

import com.google.gson.annotations.SerializedName

data class InviteDetailsRequest(
    val page: Int = 1,
    @SerializedName("page_size")
    val pageSize: Int = 10
)
