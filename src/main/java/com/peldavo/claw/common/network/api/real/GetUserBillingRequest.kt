/*
 * Billing query body keyed by user_id with optional date bounds, defaulting to including logs,
 * page one, twenty per page.
 */
package com.peldavo.claw.common.network.api.real

import com.google.gson.annotations.SerializedName

data class GetUserBillingRequest(
    @SerializedName("user_id") val userId: String,
    @SerializedName("start_date") val startDate: String? = null,
    @SerializedName("end_date") val endDate: String? = null,
    @SerializedName("request_id") val requestIds: String? = null,
    @SerializedName("include_logs") val includeLogs: Boolean = true,
    @SerializedName("logs_page") val logsPage: Int = 1,
    @SerializedName("logs_per_page") val logsPerPage: Int = 20,
)
