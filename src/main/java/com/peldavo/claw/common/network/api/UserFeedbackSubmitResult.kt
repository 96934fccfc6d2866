/*
 * Result pairing a feedback id with a message string, both required.
 */
package com.peldavo.claw.common.network.api

data class UserFeedbackSubmitResult(
    val feedbackId: String,
    val successMessage: String,
)
