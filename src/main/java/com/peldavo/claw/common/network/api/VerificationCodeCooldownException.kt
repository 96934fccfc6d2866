/*
 * Error carrying the cooldown in seconds beside its message, and catchable as
 * IllegalStateException.
 */
package com.peldavo.claw.common.network.api

class VerificationCodeCooldownException(
    message: String,
    val cooldownSeconds: Int,
) : IllegalStateException(message)
