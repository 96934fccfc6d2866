package com.peldavo.claw.common.network.api.real

import com.peldavo.claw.pages.tasks.model.TodoType
import com.google.gson.annotations.SerializedName

/**
 * Since id has no default, there is no no-arg constructor, so Gson parsing may leave missing
 * fields null instead of using these defaults.
 */
data class TodoData(
    val id: String,
    val title: String = "",
    val content: String = "",
    val type: String = TodoType.SYSTEM_NOTICE.value,
    val status: Int = 0,
    @SerializedName("user_id") val userId: String = "",
    @SerializedName("related_id") val relatedId: String = "",
    @SerializedName("related_user") val relatedUser: UserData? = null,
    @SerializedName("created_at") val createdAt: String = "",
    @SerializedName("expires_at") val expiresAt: String = "",
    val priority: Int = 0,
    val actions: List<TodoActionData>? = null,
)
