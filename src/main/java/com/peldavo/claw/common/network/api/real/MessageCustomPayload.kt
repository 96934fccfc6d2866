/*
 * Carries a custom message payload: a required data string with optional desc and ext.
 */
package com.peldavo.claw.common.network.api.real

data class MessageCustomPayload(
    val data: String,
    val desc: String? = null,
    val ext: String? = null
)
