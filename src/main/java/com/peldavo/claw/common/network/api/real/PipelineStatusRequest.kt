/*
 * Request body naming one pipeline, sent under the JSON key pipeline_id.
 */
package com.peldavo.claw.common.network.api.real

import com.google.gson.annotations.SerializedName

internal data class PipelineStatusRequest(
    @SerializedName("pipeline_id") val pipelineId: String
)
