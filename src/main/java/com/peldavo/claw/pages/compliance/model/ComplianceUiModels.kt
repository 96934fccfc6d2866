/*
 * Defines the fixed set of report reasons that a report picker can offer, each pairing a string id
 * with the label's string resource.
 */
package com.peldavo.claw.pages.compliance.model

import com.peldavo.claw.R

/**
 * The list keeps this order, with "other" last. Ids are plain strings and nothing checks that they
 * are unique, so a duplicate entry would show up twice.
 */
val ReportReasonOptions: List<ReportReasonOption> = listOf(
    ReportReasonOption("porn", R.string.pages_report_reason_porn),
    ReportReasonOption("politics", R.string.pages_report_reason_politics),
    ReportReasonOption("fraud", R.string.pages_report_reason_fraud),
    ReportReasonOption("racism", R.string.pages_report_reason_racism),
    ReportReasonOption("abuse", R.string.pages_report_reason_abuse),
    ReportReasonOption("cyberbully", R.string.pages_report_reason_cyberbully),
    ReportReasonOption("illegal", R.string.pages_report_reason_illegal),
    ReportReasonOption("minor", R.string.pages_report_reason_minor),
    ReportReasonOption("other", R.string.pages_report_reason_other)
)
