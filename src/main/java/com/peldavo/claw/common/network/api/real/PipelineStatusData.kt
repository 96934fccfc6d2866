/*
 * Holds a pipeline's id, status and error message, each defaulting to an empty string.
 */
package com.peldavo.claw.common.network.api.real

import com.google.gson.annotations.SerializedName

internal data class PipelineStatusData(
    val id: String = "",
    val status: String = "",
    @SerializedName("errorMessage")
    val errorMessage: String = ""
)
