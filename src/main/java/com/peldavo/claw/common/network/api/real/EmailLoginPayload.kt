/*
 * Email-plus-code login body; terminal defaults to "mobile" unless given.
 */
package com.peldavo.claw.common.network.api.real

data class EmailLoginPayload(
    val email: String,
    val code: String,
    val terminal: String = "mobile",
)
