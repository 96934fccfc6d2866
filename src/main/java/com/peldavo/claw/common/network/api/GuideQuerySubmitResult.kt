/*
 * Carries how many guide queries a submit call reported as submitted.
 */
package com.peldavo.claw.common.network.api

data class GuideQuerySubmitResult(
    val submittedCount: Int
)
