/*
 * Reports whether a rebind phone check passed; an absent key reads as false.
 */
package com.peldavo.claw.common.network.api.real

data class ValidateRebindPhoneData(
    val valid: Boolean = false
)
