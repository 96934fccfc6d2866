/*
 * Like the code request body, plus an optional group name sent as group_name.
 */
package com.peldavo.claw.common.network.api.real

import com.google.gson.annotations.SerializedName

data class FaceToFaceCreateRequest(
    @SerializedName("user_id") val userId: String,
    val code: String,
    @SerializedName("group_name") val groupName: String? = null,
)
