/*
 * Names the public group to claim; group_name defaults to empty and retry_failed to false when
 * callers omit them.
 */
package com.peldavo.claw.common.network.api.real

import com.google.gson.annotations.SerializedName

data class ClaimPublicGroupRequestPayload(
    @SerializedName("public_group_id") val publicGroupId: String,
    @SerializedName("group_name") val groupName: String = "",
    @SerializedName("retry_failed") val retryFailed: Boolean = false
)
