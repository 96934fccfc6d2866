package com.peldavo.claw.common.network.api.real

import com.google.gson.annotations.SerializedName

data class DeleteTodoRequest(
    @SerializedName("user_id") val userId: String,
    @SerializedName("todo_id") val todoId: String
)
