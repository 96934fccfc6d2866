package com.peldavo.claw.common.network.api.real

import com.google.gson.annotations.SerializedName

/**
 * Both ids go out under snake_case keys; action is sent as given.
 */
data class HandleTodoRequest(
    @SerializedName("user_id")
    val userId: String,
    @SerializedName("todo_id")
    val todoId: String,
    val action: String
)
