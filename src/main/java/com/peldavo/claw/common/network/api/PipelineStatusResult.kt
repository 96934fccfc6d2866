/*
 * Holds one pipeline's id and status text; errorMessage defaults to empty.
 */
package com.peldavo.claw.common.network.api

data class PipelineStatusResult(
    val pipelineId: String,
    val status: String,
    val errorMessage: String = ""
)
