/*
 * Feedback payload whose imageUris defaults to empty, so text-only feedback needs no images.
 */
package com.peldavo.claw.common.network.api

data class UserFeedbackSubmitRequest(
    val userId: String,
    val feedbackType: String,
    val description: String,
    val imageUris: List<String> = emptyList(),
)
