package com.peldavo.claw.common.network.api.real

/**
 * JSON body holding only the phone, keyed by its property name.
 */
internal data class SmsPhoneRequest(
    val phone: String,
)
