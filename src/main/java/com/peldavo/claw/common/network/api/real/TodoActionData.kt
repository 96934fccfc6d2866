package com.peldavo.claw.common.network.api.real

/**
 * Style falls back to "default" when the key is absent from the payload.
 */
data class TodoActionData(
    val action: String = "",
    val label: String = "",
    val style: String = "default",
)
