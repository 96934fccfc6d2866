package com.peldavo.claw.common.network.api.real

/**
 * Body holding only the email address, serialized under the key email.
 */
internal data class EmailRequest(
    val email: String,
)
