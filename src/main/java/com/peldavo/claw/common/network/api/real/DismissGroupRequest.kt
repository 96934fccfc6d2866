/*
 * Request body naming an operator and a group, serialized with snake_case JSON keys.
 */
package com.peldavo.claw.common.network.api.real

import com.google.gson.annotations.SerializedName

data class DismissGroupRequest(
    @SerializedName("operator_id") val operatorId: String,
    @SerializedName("group_id") val groupId: String,
)
