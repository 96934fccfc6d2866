package com.peldavo.claw.common.network.api.real

import com.google.gson.annotations.SerializedName

/**
 * The id, user code, avatar and new-user flag each accept several key spellings, so differently
 * shaped responses fill the same field. When more than one spelling appears in one object, Gson
 * keeps the value read last. No field must be given when constructing directly. Token, expiry,
 * agent and flag fields are nullable, so readers must handle an absent value.
 */
data class UserData(
    @SerializedName("id", alternate = ["user_id"])
    val id: String = "",
    @SerializedName("access_token")
    val accessToken: String? = null,
    @SerializedName("refresh_token")
    val refreshToken: String? = null,
    @SerializedName("expires_in")
    val expiresIn: Long? = null,
    @SerializedName("refresh_expires_in")
    val refreshExpiresIn: Long? = null,
    val token: String? = null,
    val phone: String = "",
    val email: String = "",
    @SerializedName("user_code", alternate = ["custom_user_id", "customUserId"])
    val userCode: String = "",
    @SerializedName("user_code_modify_count")
    val userCodeModifyCount: Int = 0,
    val nickname: String = "",
    @SerializedName("avatar", alternate = ["avatar_url", "avatarUrl", "face_url", "faceUrl", "icon", "icon_url", "iconUrl"])
    val avatar: String = "",
    val type: String = "",
    @SerializedName("lobster_type")
    val lobsterType: String = "",
    @SerializedName("public_agent_id")
    val publicAgentId: Int? = null,
    @SerializedName("is_shareable")
    val isShareable: Boolean? = null,
    @SerializedName(
        "is_new_user",
        alternate = [
            "isNewUser",
            "new_user",
            "newUser",
            "is_first_login",
            "isFirstLogin",
            "first_login",
            "firstLogin"
        ]
    )
    val isNewUser: Boolean? = null,
    /**
     * Number of user ID changes the user has remaining; defaults to 4 when absent.
     */
    @SerializedName("user_id_changes_remaining")
    val userIdChangesRemaining: Int = 4
)
