/*
 * Reports whether a user id is available and how many modifications remain.
 */
package com.peldavo.claw.common.network.api

data class UserIdAvailabilityResult(
    val available: Boolean,
    val remainingModifyCount: Int,
)
