/*
 * Pairs a report reason's string id with its label's resource id.
 */
package com.peldavo.claw.pages.compliance.model

data class ReportReasonOption(
    val id: String,
    val labelRes: Int
)
