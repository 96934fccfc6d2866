/*
 * Body pairing a user id, sent as user_id, with a code.
 */
package com.peldavo.claw.common.network.api.real

import com.google.gson.annotations.SerializedName

data class FaceToFaceCodeRequest(
    @SerializedName("user_id") val userId: String,
    val code: String,
)
