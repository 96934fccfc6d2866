/*
 * Pairs the id of a submitted complaint with its success message.
 */
package com.peldavo.claw.common.network.api

data class ComplaintSubmitResult(
    val complaintId: String,
    val successMessage: String
)
